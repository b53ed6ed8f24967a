package com.calrovio.narutokonohafreeringtone;

/** Work that waits for the cache service to be connected. */
public interface ConnectionTask {
    void run(AudioCacheService service);
}
