package com.calrovio.narutokonohafreeringtone;

final class Audio409611$16 implements TrackTagsCallback {
    final Audio409611 audio;
    final AudioItem item;

    Audio409611$16(Audio409611 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackTags streamMetadata) {
        audio.removeDialog(3);
        audio.removeTrackInfoIcons();

        audio.trackInfoTitle = item.title;

        // Null tags blank artist, album and year, so values from a previously shown track never
        // leak into this one.
        if (streamMetadata != null) {
            audio.trackInfoArtist = streamMetadata.artist;
            audio.trackInfoAlbum = streamMetadata.album;
            audio.trackInfoYear = streamMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.reloadTrackInfoIcons();

        audio.showingTrackInfo = true;

        // Dialog 2 is shown only after every field and icon is set, so it reads the new values.
        audio.removeTrackInfoDialogs();
        audio.showDialog(2);
    }
}
