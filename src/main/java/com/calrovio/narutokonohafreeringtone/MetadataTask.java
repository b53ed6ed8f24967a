/*
 * Reads a track's artist, album and year with MediaMetadataRetriever, off the main thread through
 * AsyncTask. doInBackground builds TrackTags, or null on failure. onPostExecute runs on the main
 * thread and chooses between the callback and the failure runnable. setDataSource is the hook for
 * how the first source argument reaches the retriever; by default it is taken as a remote uri
 * string sent with no headers.
 */
package com.calrovio.narutokonohafreeringtone;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its uri. The callback gets them on the main thread; when the
 * track can't be read, the failure runnable runs instead.
 */
public class MetadataTask extends AsyncTask<Object, Void, TrackTags> implements TrackInfoTask {
    private final TrackTagsCallback callback;
    private final Runnable onFailure;

    public MetadataTask(TrackTagsCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected TrackTags doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read. A uri the retriever can't open throws
            // IllegalArgumentException, and a non-String source throws ClassCastException; both
            // return null, which leads to the failure runnable.
            setDataSource(retriever, sources[0]);
            return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Running release in finally frees the retriever on both the success and the
                // failure path.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        if (tags != null) {
            callback.onInfoLoaded(tags);
        } else {
            onFailure.run();
        }
    }
}
