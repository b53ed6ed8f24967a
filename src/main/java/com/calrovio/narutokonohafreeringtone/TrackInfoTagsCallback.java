/*
 * Callback that runs when track tags arrive. It closes dialog 3, fills the activity's track-info
 * fields from the item and the tags, and opens dialog 2. Null tags leave artist, album and year as
 * empty strings, and the shoutcast field is always cleared. Icons are removed before the fields
 * change and reloaded after.
 */
package com.calrovio.narutokonohafreeringtone;

final class TrackInfoTagsCallback implements TrackTagsCallback {
    final Audio409611 audio;
    final AudioItem item;

    TrackInfoTagsCallback(Audio409611 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackTags tags) {
        audio.removeDialog(3);
        audio.removeTrackInfoIcons();

        audio.trackInfoTitle = item.title;

        if (tags != null) {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.reloadTrackInfoIcons();

        audio.showingTrackInfo = true;

        audio.removeTrackInfoDialogs();
        audio.showDialog(2);
    }
}
