package com.calrovio.narutokonohafreeringtone;

/** The cache entry of one uri: its file in the cache folder and what is happening to it. */
public class CacheItem {
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    /** The file's name in the cache folder, "" before a download is started. */
    public String fileName = "";
    public int progress;

    /** A fresh entry for a uri that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
