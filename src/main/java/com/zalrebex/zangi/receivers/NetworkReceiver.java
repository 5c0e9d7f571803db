package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NativeService for ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE: a change of network
 * connectivity.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO(background)
    }
}
