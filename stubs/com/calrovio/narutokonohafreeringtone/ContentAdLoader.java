// Stand-in for the ad service, which is not rebuilt here: no ad is fetched, so the ad container
// stays empty and collapsed.
package com.calrovio.narutokonohafreeringtone;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class ContentAdLoader {
    private ContentAdLoader() {
    }

    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
