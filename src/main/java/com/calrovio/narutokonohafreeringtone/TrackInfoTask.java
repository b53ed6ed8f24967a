package com.calrovio.narutokonohafreeringtone;

/** A running fetch of a track's info, which the screen cancels when the info is not wanted any more. */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
