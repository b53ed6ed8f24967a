package com.calrovio.narutokonohafreeringtone;

/** Receives a track's tags; any of them may be null. */
public interface MetadataListener {
    void onMetadataLoaded(String title, String artist, String album, String year);
}
