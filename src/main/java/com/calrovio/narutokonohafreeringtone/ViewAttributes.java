package com.calrovio.narutokonohafreeringtone;

/** The styleables that the app's own views read, as aapt generates them. */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
