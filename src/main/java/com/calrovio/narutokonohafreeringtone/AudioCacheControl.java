/*
 * Declares the cache operations a bound client can call: start or remove downloads by uri, look up
 * entries by key, and record an entry's status or downloaded flag.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.PendingIntent;

/** What a bound client may ask of the download cache. */
public interface AudioCacheControl {
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent audioIntent);

    boolean startDownload(String uri);

    boolean delete(String uri);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isCached(String key);

    String getPath(String key);

    void setStatus(String uri, CacheItem.Status status);

    void markDownloaded(String uri, boolean downloaded);
}
