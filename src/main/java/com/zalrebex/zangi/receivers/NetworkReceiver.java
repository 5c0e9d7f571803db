package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.services.impl.RegistrationService;

/**
 * Registered by NativeService for ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE: a change of network
 * connectivity. The app signs in again (RegistrationService.onNetworkChange), which also tells the
 * screens the connection status.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RegistrationService.INSTANCE.onNetworkChange();
    }
}
