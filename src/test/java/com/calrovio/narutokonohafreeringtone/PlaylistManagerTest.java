/*
 * Drives the playlist manager service through the test host. Each test starts EXPAND, LOAD or
 * CANCEL intents built from the action and extra prefixes. A local broadcast receiver registered
 * in setUp records, in order, every broadcast the manager sends into heard. The assertions compare
 * that sequence with the current playlist and status the manager keeps statically between calls.
 * The load and cancel tests call expandAndSave first, because it sets a current playlist and
 * writes the file their loads read.
 */
package com.calrovio.narutokonohafreeringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name, while
     * extras use EXTRA + key. A wrong string in either means the intent or broadcast matches
     * nothing and no failure is raised.
     */
    private static final String PREFIX = "com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.";
    private static final String EXTRA = "com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.";
    /**
     * Written by expandAndSave and read back by the LOAD tests.
     */
    private static final String FILE = "Audio409611_playlist.json";
    private AppHost host;
    /** What the manager broadcast: the action's last word, with the STATUS extra where there is one. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions reach heard; any other action the manager sends is not
        // recorded.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        // A filter without categories rejects intents that carry one. Adding DEFAULT lets
        // broadcasts tagged with the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps only the text after the last dot, plus the status if there is one. For
                // example, PREFIX + "broadcast.ERROR" with STATUS ERROR_LOADING is recorded as
                // "ERROR ERROR_LOADING".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Explicit intent naming the manager class, so the host can deliver it to that service.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio409611_PlaylistManager.class);
    }

    private Intent load(String file, long maxAge) {
        // maxAge is in milliseconds: 60000 accepts a just-saved file, and 1 makes it stale after
        // the sleep below.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void expandAndSave() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio409611/playlist";
        Playlist old = builder.build();
        // EXPAND works on the current playlist, so one must be set first;
        // expandingWithoutACurrentPlaylistFails shows the ERROR_EXPANDING result when none is set.
        Audio409611_PlaylistManager.setCurrentPlaylist(old);
        // The stopped player holds the playlist's old form.
        host.<AudioService>service(SoundboardService.class.getName()).setPlaylist(old);
        // Four parallel resource arrays describe the tracks. SAVE_AFTER_EXPANDING makes the
        // manager also write FILE, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        host.start(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio409611_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio409611_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio409611_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio409611_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void anExpandedAndSavedPlaylistLoadsBackTheSame() {
        expandAndSave();
        Playlist expanded = Audio409611_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Middle tone", expanded.getItem(1).title);
        // The expanded playlist replaces the old one the player was given in expandAndSave.
        assertSame(expanded, host.<AudioService>service(SoundboardService.class.getName()).getPlaylist());

        host.start(load(FILE, 60000));
        Playlist loaded = Audio409611_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        // Loading builds a new object from the file, so the identity differs while isSameAs and
        // the item lists match.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        // A file younger than maxAge gives the FRESH status.
        assertEquals(PlaylistStatus.FRESH, Audio409611_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aLoadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
        expandAndSave();
        heard.clear();
        // The saved file's age is told by the real clock, which Robolectric's SystemClock does not move.
        Thread.sleep(5);
        // At least 5 ms have passed against a 1 ms limit, so the saved file is reported STALE.
        host.start(load(FILE, 1));
        host.start(load("missing.json", 0));
        host.start(load("", 0));
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            // The array is opened but never closed, so the file cannot be parsed.
            out.write("{\"items\": [".getBytes());
        }
        host.start(load("broken.json", 0));
        // Four loads give four entries. The empty name is reported through ERROR, while the
        // unparsable file comes back as PLAYLIST_NOT_LOADED; both carry ERROR_LOADING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
    }

    @Test
    public void expandingWithoutACurrentPlaylistFails() {
        // Unlike the other tests, no current playlist is set and no resource extras are given.
        host.start(intent("EXPAND"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), heard);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio409611_PlaylistManager.getStatus(host.app));
    }

    /** The load waits in the worker's queue while CANCEL arrives on the main thread. */
    @Test
    public void cancelDuringALoadReportsItCancelled() {
        expandAndSave();
        heard.clear();
        Audio409611_PlaylistManager manager = host.service(Audio409611_PlaylistManager.class.getName());
        // The manager's background looper, read by reflection; intents handed to onStartCommand
        // are queued on it.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing the worker keeps the LOAD queued, so the CANCEL reaches the manager before the
        // load runs.
        shadowOf(worker).pause();
        manager.onStartCommand(load(FILE, 0), 0, 10);
        manager.onStartCommand(intent("CANCEL"), 0, 11);
        shadowOf(worker).unPause();
        // First the queued load runs, then the main looper delivers the local broadcasts, so heard
        // is complete.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancellation is reported; no PLAYLIST_LOADED follows it.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), heard);
    }
}
