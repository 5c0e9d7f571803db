package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiMainApplication;

/**
 * Registered by NativeService for "com.bibimessenger.bibi.XMPP_NOTIFICATION_UNREAD_MSG": unread messages to
 * notify. The app icon's badge shows the new unread count, also while no screen is open.
 */
public class UnreadSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ZangiMainApplication.setAppIconBadge(context);
    }
}
