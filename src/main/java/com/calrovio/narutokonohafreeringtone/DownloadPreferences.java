package com.calrovio.narutokonohafreeringtone;

public final class DownloadPreferences {
    private DownloadPreferences() {
    }

    /** Queued downloads may go on while a network is available. */
    public static boolean canDownload() {
        return NetworkUtils.isAvailable();
    }
}
