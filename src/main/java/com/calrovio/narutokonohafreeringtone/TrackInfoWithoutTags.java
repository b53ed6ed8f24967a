/*
 * Runnable that shows track info when no tags are available. It closes dialog 3 and clears the
 * icons and track-info dialogs. It then sets title and description from the item, leaves the other
 * fields empty, reloads the icons and opens dialog 2.
 */
package com.calrovio.narutokonohafreeringtone;

final class TrackInfoWithoutTags implements Runnable {
    final Audio409611 audio;
    final AudioItem item;

    TrackInfoWithoutTags(Audio409611 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeTrackInfoIcons();

        audio.removeTrackInfoDialogs();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.reloadTrackInfoIcons();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
