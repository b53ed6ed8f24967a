/*
 * Launches the screen through AppHost and drives SoundboardService by tapping list rows and
 * clicking the playback and repeat controls. The tests check the service state, the activated row,
 * toasts, the saved repeat preference and the options menu. Each track plays for
 * AppHost.TRACK_MILLIS, so idling the main looper past that length ends it. Every step runs the
 * services it started before anything is asserted, because playback changes arrive as service
 * intents.
 */
package com.calrovio.narutokonohafreeringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private ActivityController<Audio409611> controller;
    private Audio409611 activity;
    private RecyclerView list;
    private SoundboardService service;

    @Before
    public void setUp() {
        host = new AppHost();
        controller = host.launch();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        service = host.service(SoundboardService.class.getName());
        layOut();
    }

    /**
     * A measure with spec 0 and a layout at 480 by 800 rebind the rows, so a change in which row
     * is activated shows on the children.
     */
    private void layOut() {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private void tapRow(int position) {
        list.getChildAt(position).performClick();
        // Runs the intents the tap started, so playback has begun before the relayout reads the
        // rows.
        host.runServices();
        layOut();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private void endTrack() {
        // Idles 50 ms past the 400 ms track length, so the track's completion fires and the
        // service intents it leads to are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 50));
        host.runServices();
    }

    @Test
    public void tapOnARowPlaysItsTrackAndMarksIt() {
        // Rows 0, 1 and 2 hold Low, Middle and High tone, as the assertions here and below show.
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", service.getCurrentItem().title);
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("High tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Middle tone", service.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatButtonCyclesTheModeAndTheMenuChecksIt() {
        // The arrays are parallel: the i-th click on the repeat indicator should give toasts[i],
        // modes[i] and the checked item checked[i], so the cycle runs ONE_TRACK, ALL_TRACKS, OFF.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            // The mode is stored by enum name under REPEAT_MODE.
            assertEquals(modes[i].name(), activity.getSharedPreferences("com.exampledev.narutokonohafreeringtone.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
            // A fresh menu on each pass is filled by onCreateOptionsMenu, and onPrepareOptionsMenu
            // sets its check marks.
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(checked[i]).isChecked());
        }
    }

    /** OFF stops after the last track, ONE_TRACK plays it again, ALL_TRACKS wraps to the first. */
    @Test
    public void aTrackEndPlaysWhatTheRepeatModeSays() {
        tapRow(1);
        // From Middle tone with repeat off, the first end moves to High tone. The end of that last
        // track stops playback.
        endTrack();
        assertEquals("High tone", service.getCurrentItem().title);
        endTrack();
        assertTrue(service.isStopped());

        // Choosing the menu item sets the mode directly, without the repeat button.
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.repeat_mode_single, 0, ""));
        tapRow(2);
        // With ONE_TRACK, High tone ends and starts again.
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getCurrentItem().title);

        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.repeat_mode_all, 0, ""));
        // With ALL_TRACKS, the end of the last track wraps to Low tone.
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals("Low tone", service.getCurrentItem().title);
    }

    @Test
    public void prevAndNextMoveOnlyTheSelectionWhileTheServicePlaysAnotherPlaylist() {
        // A one-track playlist, separate from the screen's, is set on the service and started
        // directly at index 0.
        Playlist other = new Playlist.PlaylistBuilder("another", "another").addTracks(new String[] {"low_tone.wav"},
                new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build();
        service.setPlaylist(other);
        service.onStartCommand(new android.content.Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        host.runServices();

        click(R.id.next);
        click(R.id.next);
        layOut();
        // Next and prev move only the screen's selection while another playlist plays: the other
        // playlist stays at index 0, and the service keeps playing "Other".
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(0, other.getCurrentIndex());
        assertEquals("Other", service.getCurrentItem().title);
        click(R.id.prev);
        layOut();
        assertTrue(list.getChildAt(0).isActivated());
        assertTrue(service.isPlaying());
    }

    @Test
    public void leavingTheScreenWithoutARotationStopsPlayback() {
        tapRow(0);
        assertTrue(service.isPlaying());
        // Pausing without a configuration change counts as leaving the screen, and playback stops.
        controller.pause();
        host.runServices();
        assertTrue(service.isStopped());
    }
}
