package com.calrovio.narutokonohafreeringtone;

/** The tags read from a track's file; a tag that the file lacks is null. */
public class TrackTags {
    public final String artist;
    public final String album;
    public final String year;

    public TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
