/*
 * Downloads one file per intent on the IntentService worker thread. onHandleIntent reads the
 * source uri, target path and timestamp, opens an HTTP connection, and rejects error codes and
 * unwanted MIME types. It then streams the body into the file while broadcasting throttled
 * progress. Cancellation takes a separate path: onStartCommand runs on the main thread before the
 * intent is queued and records the cancel time in the shared static map. The worker loop therefore
 * sees a cancel between reads even while it is busy with an earlier request. Every broadcast
 * carries the request's extras, so listeners can match events to requests.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri to a path, one request at a time, and broadcasts DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL drops the downloads of its uri
 * that were asked for before its TIMESTAMP, the running one included.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = AudioCacheSaver.PREFIX;
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** The time of the newest cancel of each uri. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP uses the current time, so it drops every request of that uri
        // stamped up to now. A cancel without a uri is not recorded. The put replaces whatever
        // time was stored for that uri.
        if (intent != null && CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued like any other, and onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        // A request stamped at or before the cancel counts as cancelled: a cancel at 2000 drops
        // requests stamped 1500 and 2000 but not 2500. A request without TIMESTAMP reads 0, so any
        // cancel of its uri drops it.
        return cancelled != null && cancelled >= timestamp;
    }

    private void broadcast(String event, Intent request) {
        // The event name becomes the last part of the action, and putExtras copies the request's
        // extras onto the broadcast, including any progress or error extras already added to the
        // request.
        AudioCacheSaver.broadcast(this, new Intent(PREFIX + "FileDownloader.broadcast." + event).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checking before connecting means a request cancelled while it waited in the queue makes
        // no network call.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // A status such as 404 becomes an IOException, which the outer catch turns into a
                // deleted file and an ERROR broadcast.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, lowercased: "Text/HTML;
                // charset=utf-8" becomes "text/html". Entries in the list must therefore be
                // lowercase to match.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable type " + type + " for " + uri);
                }
                // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
                // unchanged.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastProgress = 0;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // The stream is closed before the partial file is deleted. Returning here
                        // skips DOWNLOADED, while the finally block still disconnects.
                        if (isCancelled(uri, timestamp)) {
                            out.close();
                            file.delete();
                            broadcast("CANCELLED", intent);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // lastProgress starts at 0, so the first chunk always sends PROGRESS;
                        // after that at most one goes out per 500 ms. putExtra writes into the
                        // request intent itself, so later broadcasts such as DOWNLOADED also carry
                        // the last progress values.
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            broadcast("PROGRESS", intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                // This runs on success, on cancel and on error alike.
                connection.disconnect();
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any IOException, including a 15 s connect or read timeout, removes the partial file.
            file.delete();
            broadcast("ERROR", intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
