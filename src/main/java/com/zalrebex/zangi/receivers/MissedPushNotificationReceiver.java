package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.services.impl.RegistrationService;

/**
 * Registered by NativeService for AppConstants.missedPushNotifyAction: a push notification that was missed.
 * The app wakes up as for a push and signs in, so the server hands over what the push announced.
 */
public class MissedPushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RegistrationService.INSTANCE.onPushWakeUp();
    }
}
