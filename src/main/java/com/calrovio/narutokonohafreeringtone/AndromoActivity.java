package com.calrovio.narutokonohafreeringtone;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view before a screen looks up its views and
 * sets up the action bar from the screen's hooks.
 */
public abstract class AndromoActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends the screen's own onCreateOptionsMenu, which has filled the menu already. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad that was held back may load. */
    public void onDelayedAdLoad() {
    }

    /** Called with the action bar's colours once they are known; -1 when they are not. */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** What a screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentActivityChecker {
        /** True when the screen's parent names list a screen other than itself. */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
