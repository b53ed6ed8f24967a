/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic ratio, mostly with a
 * 100 by 50 drawable (2:1) under different measure specs. Most cases inflate the track info
 * layout, so the view carries that layout's attributes. One case builds the view directly with
 * aspectMatch set to height.
 */
package com.calrovio.narutokonohafreeringtone;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Only the intrinsic size is set, which gives the view a known width to height ratio.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * AT_MOST on both axes lets the view take any size up to the given bounds.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    /** The track info layout's icon: both match flags, and a quarter of the scroll view's height at most. */
    private static AspectRatioImageView inflatedIcon(View[] root) {
        // The one-slot array hands the inflated root back to the caller, and
        // theAncestorsRatioBoundsTheSize needs it to set the root's layout params.
        root[0] = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio_track_info, null);
        AspectRatioImageView icon = root[0].findViewById(R.id.track_icon);
        icon.setImageDrawable(drawable(100, 50));
        return icon;
    }

    @Test
    public void withBothFlagsTheDrawableFitsTheSpace() {
        AspectRatioImageView icon = inflatedIcon(new View[1]);
        measure(icon, 300, 200);
        // With 300 by 200 and a 2:1 ratio, filling the width gives 300 by 150, which fits under
        // the 200 height, so the width is the bound.
        assertEquals(300, icon.getMeasuredWidth());
        assertEquals(150, icon.getMeasuredHeight());
    }

    @Test
    public void underAnUnspecifiedHeightTheWidthBoundsTheSize() {
        AspectRatioImageView icon = inflatedIcon(new View[1]);
        // With an UNSPECIFIED height, only the 300 width limits the view: 300 wide and 300 / 2 =
        // 150 high.
        icon.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, icon.getMeasuredWidth());
        assertEquals(150, icon.getMeasuredHeight());
    }

    @Test
    public void theAncestorsRatioBoundsTheSize() {
        View[] root = new View[1];
        AspectRatioImageView icon = inflatedIcon(root);
        // Once the root is 400 by 400, the expected height of 100 is a quarter of 400. The 2:1
        // ratio then makes the icon 200 wide, not the 300 it takes without these params.
        root[0].setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        measure(icon, 300, 200);
        assertEquals(200, icon.getMeasuredWidth());
        assertEquals(100, icon.getMeasuredHeight());
    }

    @Test
    public void withHeightAloneTheWidthFollowsTheHeight() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "height").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        view.setImageDrawable(drawable(100, 50));
        // The EXACTLY spec fixes the height at 200, and the width follows at 2 × 200 = 400. The
        // expected 400 is wider than the 300 AT_MOST width spec.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aDrawableWithoutASizeMeasuresAsAnImageView() {
        AspectRatioImageView icon = inflatedIcon(new View[1]);
        // A ColorDrawable reports an intrinsic size of -1, so there is no ratio. The EXACTLY specs
        // then give 40 by 30, as for a plain ImageView.
        icon.setImageDrawable(new ColorDrawable(0xff000000));
        icon.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        assertEquals(40, icon.getMeasuredWidth());
        assertEquals(30, icon.getMeasuredHeight());
    }
}
