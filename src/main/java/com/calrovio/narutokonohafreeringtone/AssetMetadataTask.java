/*
 * Reads a bundled track's tags by giving the retriever the slice of the app package that the asset
 * descriptor covers.
 */
package com.calrovio.narutokonohafreeringtone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's tags from its asset. */
public class AssetMetadataTask extends MetadataTask {
    public AssetMetadataTask(TrackTagsCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
        // The source has to be an AssetFileDescriptor; any other object throws ClassCastException
        // here.
        AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        // The offset and length matter because an asset lies inside the package file, so the
        // descriptor's file holds more than the track.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }
}
