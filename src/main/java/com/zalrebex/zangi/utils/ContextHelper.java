package com.zalrebex.zangi.utils;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public class ContextHelper {

    private static Context context;

    public static void init(Context context) {
        ContextHelper.context = context;
    }
}
