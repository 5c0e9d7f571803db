package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NativeService for "com.bibimessenger.bibi.ACTION_REGISTRATION_CHANGED": a change of the
 * registration with the server.
 */
public class RegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO(background)
    }
}
