package com.calrovio.narutokonohafreeringtone;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", for example 65000 as "1:05". Negative times show
     * as "0:00".
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
