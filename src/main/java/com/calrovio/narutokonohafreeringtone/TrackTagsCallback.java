package com.calrovio.narutokonohafreeringtone;

/** Receives the tags of a track, or null when there are none. */
public interface TrackTagsCallback {
    void onInfoLoaded(TrackTags tags);
}
