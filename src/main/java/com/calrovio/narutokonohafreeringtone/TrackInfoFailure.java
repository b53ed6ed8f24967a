/*
 * Runnable that closes dialog 3 on the Audio409611 activity and shows a long toast saying track
 * info could not be loaded.
 */
package com.calrovio.narutokonohafreeringtone;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio409611 audio;

    TrackInfoFailure(Audio409611 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
