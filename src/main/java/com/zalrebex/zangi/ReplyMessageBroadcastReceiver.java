/*
 * Handles an inline reply sent from a message notification. It acts only on action code 4, and
 * only when the intent carries RemoteInput results. It then sends the reply text to the jid from
 * the MsgNotification extra, marks that conversation read, cancels and hides its notifications,
 * and refreshes the app-icon and message-tab badges.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.model.sms.MsgNotification;

public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();

    public static final int ACTION_SHOW_SMS = 0x4;

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        handleAction(intent);
    }

    private void handleAction(Intent intent){
        Bundle bundle = intent.getExtras();
        // get() distinguishes a missing key from a stored 0, which getInt() would return for both.
        if (bundle == null || bundle.get(AppConstants.zangiAction) == null)
            return;
        Logger.d(TAG, "Action="+bundle.getInt(AppConstants.zangiAction));
        int action = bundle.getInt(AppConstants.zangiAction);
        switch (action) {
            case ReplyMessageBroadcastReceiver.ACTION_SHOW_SMS: {
                MsgNotification msgNotification = bundle.getParcelable(AppConstants.unreadMsgAction);
                String jid = "";
                if (msgNotification != null) {
                    jid = msgNotification.getJid();
                }
                // getResultsFromIntent returns null when the intent carries no remote-input
                // results, and then no message is sent and no notification changes.
                Bundle remoteInputResults = RemoteInput.getResultsFromIntent(intent);
                if (remoteInputResults != null) {
                    String replyTxt = String.valueOf(remoteInputResults.getCharSequence("com.bibimessenger.bibi.REPLY_MESSAGE_TEXT"));
                    // Group chats are recognised only by a jid prefix of "gid". An empty jid from
                    // a missing notification is therefore sent as a one-to-one message.
                    boolean groupChat = jid.startsWith("gid");

                    NotificationEngine.getInstance().getMessageManager().sendTextMessage(jid, replyTxt, groupChat, null, null);
                    NotificationEngine.getInstance().getMessageManager().setConversationState(jid, false);

                    // The conversation is marked read after the reply is sent, and then the
                    // notifications and badges are updated to match the new unread state.
                    NotificationEngine.getInstance().getConversationManager().markRead(jid);
                    ((NotificationEngine) NotificationEngine.getInstance()).cancelCallNotificationsIfOffline();
                    ((NotificationEngine) NotificationEngine.getInstance()).hideNotification(jid);
                    ZangiMainApplication.setAppIconBadge(ZangiApplication.getContext());
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenTabSms.badge"));
                }
            }
        }
    }
}
