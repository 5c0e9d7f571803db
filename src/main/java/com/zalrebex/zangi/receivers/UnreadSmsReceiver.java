package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NativeService for "com.bibimessenger.bibi.XMPP_NOTIFICATION_UNREAD_MSG": unread messages to
 * notify.
 */
public class UnreadSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO(background)
    }
}
