package com.zalrebex.zangi.screens;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown over the screens.
 */
public class ToastHelper {

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
