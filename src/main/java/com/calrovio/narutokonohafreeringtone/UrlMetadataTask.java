package com.calrovio.narutokonohafreeringtone;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its server's 7.html page. */
public class UrlMetadataTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
    /** Receives the status of one stream. */
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    /** Receives how the load went, then the status (StreamMetadata.empty() when there is none). */
    public interface Callback {
        void onTrackLoaded(StreamMetadata streamMetadata);

        void onLoadResult(String htmlResult, int loadResult);
    }

    static final int LOADED = 0;
    /** The server answered with a page that is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    /** The server answered with an HTTP error. */
    static final int HTTP_ERROR = -3;

    private final Callback callback;
    private String html;
    private int loadResult;

    public UrlMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                }
                html = bytes.toString("UTF-8");
                StreamMetadata metadata = code < 400 ? StreamMetadata.parse(html) : null;
                loadResult = code >= 400 ? HTTP_ERROR : metadata == null ? NOT_A_STATUS_PAGE : LOADED;
                return metadata != null ? metadata : StreamMetadata.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            loadResult = UNREACHABLE;
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onLoadResult(html, loadResult);
        callback.onTrackLoaded(metadata);
    }
}
