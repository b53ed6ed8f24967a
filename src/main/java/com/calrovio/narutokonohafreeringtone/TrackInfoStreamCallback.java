package com.calrovio.narutokonohafreeringtone;

final class TrackInfoStreamCallback implements UrlMetadataTask.Callback {
    final Audio409611 audio;
    final AudioItem item;

    TrackInfoStreamCallback(Audio409611 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streamMetadata) {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onLoadResult(String htmlResult, int loadResult) {
        // Only an HTTP error or a page that is not a status page keeps the returned HTML on the
        // activity. Any other result discards it.
        if (loadResult != UrlMetadataTask.HTTP_ERROR && loadResult != UrlMetadataTask.NOT_A_STATUS_PAGE) {
            return;
        }
        audio.lastBadHtml = htmlResult;
    }
}
