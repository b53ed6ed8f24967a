package com.calrovio.narutokonohafreeringtone;

final class Audio409611$15 implements UrlMetadataTask.Callback {
    final Audio409611 audio;
    final AudioItem item;

    Audio409611$15(Audio409611 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streamMetadata) {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onLoadResult(String htmlResult, int loadResult) {
        // Only load results -3 and -1 keep the returned HTML on the activity. Any other result
        // discards it.
        if (loadResult != -3 && loadResult != -1) {
            return;
        }
        audio.lastBadHtml = htmlResult;
    }
}
