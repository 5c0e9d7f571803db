/*
 * On every broadcast it receives, this receiver waits 2000 ms and then sends two heartbeat
 * broadcasts.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.helpers.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // new Handler() binds to the looper of the thread running onReceive, so the delayed
        // runnable runs on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                Logger.d(TAG, "GCM HeartBeat sent");
            }
        }, 2000);

    }

}
