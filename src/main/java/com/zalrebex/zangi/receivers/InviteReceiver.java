package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.screens.CallingFragmentActivity;

/**
 * Registered by NativeService for "com.bibimessenger.bibi.ACTION_INVITE_EVENT"; the service also
 * hands it the start intents that carry an event (ZangiEventArgs.EXTRA_ARGS). A call event goes
 * to the call screen open now.
 */
public class InviteReceiver extends BroadcastReceiver {

    private final Context serviceContext;

    public InviteReceiver(Context serviceContext) {
        this.serviceContext = serviceContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleInviteEvent(intent, context);
    }

    public void handleInviteEvent(Intent intent, Context context) {
        ZangiEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
        CallingFragmentActivity activity = CallingFragmentActivity.getInstance();
        if (args instanceof ZangiUIEventArgs && activity != null) {
            activity.onUIEvent((ZangiUIEventArgs) args);
        }
    }
}
