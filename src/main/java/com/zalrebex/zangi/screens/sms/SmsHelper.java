package com.zalrebex.zangi.screens.sms;

import android.app.Activity;

/**
 * Checks made before messages are sent to a number.
 */
public class SmsHelper {

    /** Whether messages can be sent to the (normalized) number. */
    public static boolean checkNumber(String number, Activity activity) {
        return true; // TODO(forward)
    }

    /** Whether the number belongs to a user of the app, so that it can be chosen as a target. */
    public static boolean checkZangi(String number, Activity activity) {
        return true; // TODO(forward)
    }
}
