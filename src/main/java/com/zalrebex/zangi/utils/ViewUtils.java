package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.widget.TextView;

public class ViewUtils {

    /**
     * Colours the button's background: colorRes while it is enabled, disabledColorRes while it is
     * not.
     */
    public static void tintButton(AppCompatButton button, Activity activity, int colorRes, int disabledColorRes) {
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        int[] colors = {ContextCompat.getColor(activity, disabledColorRes), ContextCompat.getColor(activity, colorRes)};
        ViewCompat.setBackgroundTintList(button, new ColorStateList(states, colors));
    }

    /** A contact's name on the call screens: bold, one line, cut with "…" at the end. */
    public static void applyNameStyle(TextView textView) {
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** A settings label: one line, cut with "…" at the end. */
    public static void setupTextView(TextView textView) {
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }
}
