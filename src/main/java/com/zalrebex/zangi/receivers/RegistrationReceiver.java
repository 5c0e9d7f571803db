/*
 * Passes a change of the server registration, read from the broadcast's event extra, on to the
 * main screen and the home screen.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.screens.HomeActivity;

/**
 * Registered by NativeService for "com.bibimessenger.bibi.ACTION_REGISTRATION_CHANGED": a change of the
 * registration with the server.
 */
public class RegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
        // A broadcast without the extra carries no event, so neither screen is told.
        if (args == null) {
            return;
        }
        // Each screen is told only if it is open now; both, one or neither may be.
        MainZangiActivity main = MainZangiActivity.getInstance();
        if (main != null) {
            main.actionRegistrationEvent(args);
        }
        HomeActivity home = HomeActivity.getInstance();
        if (home != null) {
            home.actionRegisterEvent(args);
        }
    }
}
