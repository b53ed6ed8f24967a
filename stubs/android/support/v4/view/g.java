// Stand-in for a support-library class that no registry serves under this name: it starts and
// stops a menu item's progress by expanding and collapsing the item's action view (a ProgressBar).
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Shows the item's progress. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's progress. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
