package com.zalrebex.zangi.screens;

import android.view.ViewGroup;

/**
 * Margins that follow the layout direction (start/end), set on layout params in code.
 */
public final class LayoutParamsUtils {

    private LayoutParamsUtils() {
    }

    /** The same margin at the start and at the end. */
    public static void setHorizontalMargin(ViewGroup.MarginLayoutParams params, int margin) {
        params.setMarginStart(margin);
        params.setMarginEnd(margin);
        params.leftMargin = margin;
        params.rightMargin = margin;
    }

    /** The end margin; on the right in a left-to-right layout. */
    public static void setMarginEndCompat(ViewGroup.MarginLayoutParams params, int margin) {
        params.setMarginEnd(margin);
    }

    public static void setMarginEnd(ViewGroup.MarginLayoutParams params, int margin) {
        setMarginEndCompat(params, margin);
    }
}
