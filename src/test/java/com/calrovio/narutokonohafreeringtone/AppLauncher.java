/*
 * Launches the app through AppHost, lays its content out at 480 by 800, and prints the action bar
 * title, each track row and the text of each visible button to standard output. It asserts
 * nothing, so it passes whenever the launch and layout succeed, and the printed lines are the
 * result.
 */
package com.calrovio.narutokonohafreeringtone;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: opens the launcher screen and prints what it
 * shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        Audio409611 activity = new AppHost().launch().get();
        View content = activity.findViewById(android.R.id.content);
        // Gives the content a fixed 480 by 800 size with EXACTLY specs, so the list has a known
        // size when its child rows are read below.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // An activated row is prefixed with " > " and any other row with three spaces, so the
            // titles stay aligned.
            System.out.println((row.isActivated() ? " > " : "   ") + ((TextView) row.findViewById(android.R.id.text1)).getText());
        }
        StringBuilder controls = new StringBuilder();
        print(activity.findViewById(android.R.id.content), controls);
        System.out.println("controls:" + controls);
    }

    /**
     * Walks the tree depth first and appends each visible Button's text in brackets. A
     * RecyclerView is not entered, so row contents never appear among the controls. Only a
     * Button's own visibility is checked, so a visible button inside a hidden group is still
     * printed.
     */
    private static void print(View view, StringBuilder out) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            out.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
