/*
 * Static wrappers over android.util.Log, one per log level. log and debug write at debug level,
 * the same as d, and error writes like e, so each alias ends up under the same tag and level as
 * its matching Log call.
 */
package com.zalrebex.zangi.core.helpers;

import android.util.Log;

/**
 * Writes to the Android log. A null message is logged as "null".
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        // Passing the throwable makes Log append its stack trace after the message.
        Log.e(tag, String.valueOf(msg), tr);
    }
}
