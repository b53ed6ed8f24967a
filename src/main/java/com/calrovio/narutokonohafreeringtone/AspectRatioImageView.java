package com.calrovio.narutokonohafreeringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Measured size follows the drawable's aspect ratio, bounded by the incoming measure specs minus
 * padding. Optionally it is also bounded by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    /*
     * This class overrides onMeasure so its measured size follows the aspect
     * ratio of the drawable it is showing, limited by the space available and,
     * optionally, by a ratio of the size of an ancestor view.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set: bit value 1 turns on matchWidth and bit value 2 turns on
        // matchHeight, so 3 turns on both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no ratio view is set, and the ancestor lookup below is skipped.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // The spec size less padding is the bound, negative when padding exceeds it. An
        // UNSPECIFIED spec, as in a scroll view, sets no bound.
        double maxWidth = wMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : wSize - paddingX;
        double maxHeight = hMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : hSize - paddingY;

        // The ancestor constraint applies only when an id is set and at least one ratio differs
        // from 1.0.
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // If a ratio is specified, look for an ancestor view of the specified
            // id and calculate the max dimensions as a ratio of that view's
            // measured size.

            View ratioView = null;

            // Search the parents to find the view with the specified id
            for (ViewParent parent = this.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    if (parentView.getId() == ratioViewId) {
                        ratioView = parentView;
                        break;
                    }
                }
            }

            // If it was found, constrain the max size to the appropriate ratio
            // of the ratio view's measured size
            if (ratioView != null) {
                final ViewGroup.LayoutParams ratioViewParams = ratioView.getLayoutParams();

                if (ratioViewParams != null) {
                    double ratioWidth = -1,
                            ratioHeight = -1;

                    // A fixed layout width (> 0) wins. MATCH_PARENT and WRAP_CONTENT are not
                    // positive, so the ancestor's last measured width is used instead.
                    if (ratioViewParams.width > 0) {
                        ratioWidth = ratioViewParams.width;
                    } else {
                        ratioWidth = ratioView.getMeasuredWidth();
                    }

                    ratioWidth *= widthRatio;
                    ratioWidth -= paddingX;

                    if (ratioViewParams.height > 0) {
                        ratioHeight = ratioViewParams.height;
                    } else {
                        ratioHeight = ratioView.getMeasuredHeight();
                    }

                    ratioHeight *= heightRatio;
                    ratioHeight -= paddingY;

                    // The ancestor bound can only tighten the limit. A non-positive result, such
                    // as a ratio view not yet measured, is ignored.
                    if (ratioWidth > 0 && maxWidth > ratioWidth) {
                        maxWidth = ratioWidth;
                    }

                    if (ratioHeight > 0 && maxHeight > ratioHeight) {
                        maxHeight = ratioHeight;
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double boundW = drawable.getIntrinsicWidth();
                double boundH = drawable.getIntrinsicHeight();

                // Drawables report -1 when they have no intrinsic size, and then measuring falls
                // through to the default at the end, as it does when neither side is bounded.
                if (boundW > 0 && boundH > 0 && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {
                    double limitX = Math.abs(maxWidth / boundW);
                    double limitY = Math.abs(maxHeight / boundH);

                    // The smaller scale makes the whole image fit. Example: bounds 300x200,
                    // drawable 100x100 gives limitX 3 and limitY 2, so the result is 200x200.
                    double resultRatio = Math.min(limitX, limitY);

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int w = (int) (boundW * resultRatio + 0.5);
                    int h = (int) (boundH * resultRatio + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h + paddingY, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchWidth) {
                double boundW = drawable.getIntrinsicWidth();
                double boundH = drawable.getIntrinsicHeight();

                if (boundW > 0 && !Double.isInfinite(maxWidth)) {
                    // Height follows the width bound while the width spec is passed through
                    // unchanged. Example: maxWidth 300 and drawable 100x50 give h = 150.
                    int h = (int) (0.5 + maxWidth * boundH / boundW);

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(h + paddingY, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchHeight) {
                double boundW = drawable.getIntrinsicWidth();
                double boundH = drawable.getIntrinsicHeight();

                if (boundH > 0 && !Double.isInfinite(maxHeight)) {
                    // Width follows the height bound. Example: maxHeight 200 and drawable 100x50
                    // give w = 400, even if that exceeds maxWidth.
                    int w = (int) (0.5 + maxHeight * boundW / boundH);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Used when there is no drawable, no match flag, no usable intrinsic size, or no bound.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
