package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NativeService for "com.bibimessenger.bibi.ACTION_INVITE_EVENT"; the service also
 * hands it the start intents that carry an event (ZangiEventArgs.EXTRA_ARGS).
 */
public class InviteReceiver extends BroadcastReceiver {

    public InviteReceiver(Context serviceContext) {
        // TODO(background)
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleInviteEvent(intent, context);
    }

    public void handleInviteEvent(Intent intent, Context context) {
        // TODO(background)
    }
}
