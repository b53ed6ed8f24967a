package com.calrovio.narutokonohafreeringtone;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache entries of one cache file, keyed by uri. */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String path, String name, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    StatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the other map's entries; an entry here keeps its download when the other's has none. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || entry.getValue().downloaded || !mine.downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Tells the status listener when the status changes. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public CacheItem.Status getStatus(String key) {
        return contains(key) ? items.get(key).status : CacheItem.Status.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public boolean isCached(String key) {
        return contains(key) && items.get(key).downloaded;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    /** The entry's file in the cache folder, "" when it has none. */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public void setPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /** A file in the cache folder named after the uri's last segment, kept apart by the uri's hash. */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** The app's folder on external storage that holds the downloaded files. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }
}
