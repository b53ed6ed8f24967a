/*
 * Receives the CacheItem status of the entry named by key.
 */
package com.calrovio.narutokonohafreeringtone;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
