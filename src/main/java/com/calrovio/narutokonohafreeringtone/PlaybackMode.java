package com.calrovio.narutokonohafreeringtone;

/** STREAM plays remote tracks from their uri; DOWNLOAD plays them from the download cache. */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
