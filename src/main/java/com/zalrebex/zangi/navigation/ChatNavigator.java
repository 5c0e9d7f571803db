package com.zalrebex.zangi.navigation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.utils.DialogUtils;

/**
 * Starts calls from the app's screens and opens the call screen for them.
 */
public class ChatNavigator {

    private static boolean videoCall;

    /**
     * Whether the next call started here is a video call.
     */
    public static void setVideoCall(boolean video) {
        videoCall = video;
    }

    /**
     * False while another call is open, so no second call can start.
     */
    public static boolean canMakeCall(boolean video) {
        return !AvSession.hasActiveSession();
    }

    /**
     * Calls the number through the app. False when no call was started.
     */
    public static boolean startCall(Activity activity, String number) {
        return startVoipCall(activity, number, number, false) != null;
    }

    /**
     * Calls a number that the app's users have, through the app.
     */
    public static boolean callZangiNumber(Activity activity, String number) {
        return startCall(activity, number);
    }

    /**
     * Calls a number through the phone network: the phone's dialer opens with it.
     */
    public static void callGsmNumber(Activity activity, String number) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /**
     * Calls the number, in its normalized form, through the app.
     */
    public static boolean callNumber(Activity activity, String number, String normalizedNumber, boolean retry) {
        return startVoipCall(activity, normalizedNumber, number, retry) != null;
    }

    /**
     * Places a call through the app to the number and opens the call screen, or brings it to the
     * front with the new call. Returns the new session, or null without a number or a connection
     * to the server.
     */
    public static AvSession startVoipCall(Activity activity, String number, String formattedNumber, boolean retry) {
        if (number == null || !ZangiEngine.getInstance().getConnectionService().isConnected()) {
            return null;
        }
        AvSession session = AvSession.makeCall(number, videoCall);
        Intent intent = new Intent(activity, CallingFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return session;
    }

    /**
     * Asks whether to block the number; the callback is told whether it got blocked.
     */
    public static void confirmBlockContact(Activity activity, final String number, final ConversationFragment.BooleanCallback callback) {
        DialogUtils.showConfirmDialog(activity, R.string.block_contact, R.string.block_contact,
                R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ZangiEngine.getInstance().getBlockService().blockNumber(number);
                        callback.callback(true);
                    }
                }, null, true);
    }

    /**
     * Calls the number through the phone network at the app's rates; the callback is told
     * whether the number is blocked.
     */
    public static void startCallOut(Activity activity, String number, ConversationFragment.BooleanCallback callback) {
        boolean blocked = ZangiEngine.getInstance().getBlockService().getBlockNumber(number) != null;
        if (!blocked) {
            startCall(activity, number);
        }
        callback.callback(blocked);
    }

    /**
     * Offers to unblock the number; the callback is told whether it is still blocked.
     */
    public static void showUnblockDialog(Activity activity, final String number, final ConversationFragment.BooleanCallback callback) {
        DialogUtils.showConfirmDialog(activity, R.string.unblock_contact, R.string.unblock_contact,
                R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ZangiEngine.getInstance().getBlockService().unblockNumber(number);
                        callback.callback(false);
                    }
                }, null, true);
    }
}
