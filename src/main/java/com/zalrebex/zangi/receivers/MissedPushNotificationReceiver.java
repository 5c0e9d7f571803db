package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NativeService for AppConstants.missedPushNotifyAction: a push notification that was missed.
 */
public class MissedPushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO(background)
    }
}
