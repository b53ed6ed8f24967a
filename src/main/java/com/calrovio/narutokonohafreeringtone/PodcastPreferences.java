/*
 * Reads the playback mode from the default shared preferences, where it is stored as a
 * PlaybackMode name under "playback_mode".
 */
package com.calrovio.narutokonohafreeringtone;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /** The stored playback mode, STREAM when none is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // A stored string that is not a PlaybackMode name makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
