/*
 * Tests the track info dialog reached from group 6 of the first row's long press menu. Choosing it
 * first shows a progress dialog while an AsyncTask fetches metadata. An info dialog then shows its
 * views filled or hidden according to what was found. The tests cover a bundled track, cancelling
 * the fetch, the state kept across recreation, and a live stream whose status page comes from a
 * local HTTP server.
 */
package com.calrovio.narutokonohafreeringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private ActivityController<Audio409611> controller;

    @Before
    public void setUp() {
        host = new AppHost();
        // The controller is kept so that theInfoIsShownAgainAfterARotation can recreate the
        // activity.
        controller = host.launch();
    }

    /** Chooses Track info in the long press menu of the first row. */
    private void chooseTrackInfo() {
        Audio409611 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        // The layout makes the adapter bind rows, so getChildAt(0) exists.
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item in group 6 is selected, not only the first.
            if (item.getGroupId() == 6) {
                activity.onContextItemSelected(item);
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        // The cast assumes the view with this id is a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() {
        chooseTrackInfo();
        // Idling the main looper lets the queued fetch work finish, so the latest dialog is the
        // info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("A short low beep.", text(dialog, R.id.description_text));
        assertTrue(shown(dialog, R.id.description_heading));
        assertTrue(shown(dialog, R.id.track_icon));
        // Fields the bundled track has no data for stay hidden.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_line, R.id.shoutcast_text}) {
            assertFalse(shown(dialog, id));
        }
    }

    @Test
    public void cancellingTheProgressDropsTheFetch() {
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is collected in the list instead of running, which holds the fetch until
        // after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        chooseTrackInfo();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // The progress dialog stays closed and is still the latest dialog, so the fetch result
        // that arrives after the cancel shows nothing.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /** Robolectric does not restore managed dialogs, so the test shows dialog 2 again as the platform does. */
    @Test
    public void theInfoIsShownAgainAfterARotation() {
        chooseTrackInfo();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity through its saved state; showingTrackInfo
        // must survive that.
        controller.recreate();
        Audio409611 rotated = controller.get();
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("A short low beep.", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamsStatusPageIsShownAsItsInfo() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Comma-separated fields inside the page body; the last field contains a comma of its
            // own.
            byte[] page = "<html><body>12,1,30,100,9,128,Some Song, Live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            // The stream URI points at the local server, where the test expects the status page at
            // /7.html to be read.
            AudioItem stream = new AudioItem("Radio", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "A radio.",
                    AudioItem.Type.LIVE_STREAM);
            new UrlMetadataTask(new TrackInfoStreamCallback(controller.get(), stream)).execute(stream.uri);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopped in finally, so a failed fetch still frees the port.
            server.stop(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Some Song, Live", text(dialog, R.id.title_text));
        // The page fields map in order: 12 listeners, 1 meaning online, peak 30, max 100, 9
        // unique, 128 kbps. Everything after the sixth comma, "Some Song, Live", becomes the song
        // in the title.
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Max listeners: 100" + nl
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }
}
