/*
 * Checks that the launcher screen shows the title "Konoha Ringtones" and one row per entry of the
 * track titles array, in array order, once the list has been measured and laid out by hand.
 */
package com.calrovio.narutokonohafreeringtone;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The launcher opens the screen with its title and a row for each bundled track, read from the arrays. */
    @Test
    public void launcherShowsARowForEachBundledTrack() {
        Audio409611 activity = new AppHost().launch().get();
        assertEquals("Konoha Ringtones", activity.getActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A spec of 0 is UNSPECIFIED with size 0, so the list measures freely. The layout then
        // fixes it at 480 by 800, and the count below needs every row to be bound as a child in
        // that space.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(R.array.Audio409611_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }
}
