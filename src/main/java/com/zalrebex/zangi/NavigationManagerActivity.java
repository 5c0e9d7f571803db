/*
 * Acts as an invisible trampoline activity that reads an action code from its launch extras and
 * routes to the right screen, then finishes on its first resume. When no home screen, calling
 * screen or calling chat exists, it forwards every extra to NavigationManagerSplashActivity in a
 * fresh task, and that activity performs the routing. Otherwise handleAction dispatches on the
 * code: contact sharing and missed calls open HomeActivity on tab 2, and messages open tab 0 or
 * show the chat inside an active video call. The tab position is written both to
 * MainZangiActivity's shared arguments and to the intent that opens home.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.navigation.ActivityNavigation;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.CallState;
import com.zalrebex.zangi.screens.sms.MapLocationPicker;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;

public class NavigationManagerActivity extends Activity {
    private static final String TAG = NavigationManagerActivity.class.getCanonicalName();

    /**
     * Only codes 3, 4 and 7 have cases in handleAction. Any other value, including these first
     * three, falls through the switch and does nothing. The splash activity repeats the values 3,
     * 4 and 7, so both must stay in step.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 0x1;
    public static final int ACTION_SHOW_AVSCREEN = 0x2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 0x3;
    public static final int ACTION_SHOW_SMS = 0x4;
    public static final int ACTION_SHOW_MISSED_CALL = 0x7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        // No live app screen means there is nothing to navigate within, so the whole launch is
        // handed to the splash activity instead of being handled here.
        if (HomeActivity.getInstance() == null && CallingFragmentActivity.getInstance() == null && ActiveScreen.Refs.getCallingChat() == null) {
            // The launch is posted to the main thread's queue and runs after onCreate returns.
            // This activity still finishes itself in onPostResume.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bundle extras = getIntent().getExtras();
                    Intent intent = new Intent(ZangiApplication.getContext(), NavigationManagerSplashActivity.class);
                    // NEW_TASK with CLEAR_TASK removes any existing activities in the task, so the
                    // splash activity starts as the new root. The other two flags reuse or bring
                    // forward an existing instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } else {
            handleAction(getIntent());
        }
    }

    private void handleAction(Intent intent){
        Bundle bundle = intent.getExtras();
        // The key's presence is tested with get() because getInt() returns 0 for a missing key,
        // which would be indistinguishable from a stored 0.
        if (bundle == null || bundle.get(AppConstants.zangiAction) == null)
            return;
        Logger.d(TAG, "Action="+bundle.getInt(AppConstants.zangiAction));
        int action = bundle.getInt(AppConstants.zangiAction);
        switch (action) {
            case NavigationManagerActivity.ACTION_SHOW_CONTSHARE_SCREEN: {
                if (CallingFragmentActivity.getInstance() == null) {
                    // Here intent is the same object as getIntent(), so b holds the launch extras
                    // plus the contact navigation type and tab 2.
                    Bundle b = getIntent().getExtras();
                    b.putSerializable("com.bibimessenger.bibi.NAVIGATION_TYPE", ActivityNavigation.SHOW_CONTACT);
                    b.putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 2);
                    MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 2);
                    Intent i = new Intent(AppConstants.currentTabAction);
                    i.putExtras(b);
                    ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().openScreen(HomeActivity.class, i, null, false);
                    ((NotificationEngine) NotificationEngine.getInstance()).cancelCallNotifications();
                } else {
                    Logger.d(TAG, "has calling activity");
                }
            }
            break;
            case NavigationManagerActivity.ACTION_SHOW_SMS: {
                // jid stays the empty string when the extras carry no MsgNotification.
                MsgNotification msgNotification = bundle.getParcelable(AppConstants.unreadMsgAction);
                String jid = "";
                if (msgNotification != null) {
                    jid = msgNotification.getJid();
                }
                // Call notifications are cancelled only when the launcher set this flag; it
                // defaults to false.
                boolean isCancelNotificationIfOffline = getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false);
                if (isCancelNotificationIfOffline) {
                    ((NotificationEngine) NotificationEngine.getInstance()).cancelCallNotificationsIfOffline();
                }
                // During a video call the chat is shown over the call screen by a broadcast
                // carrying the jid and show=true. During an audio call, or with no call, the else
                // branch opens home on the chat tab.
                if (CallingFragmentActivity.getInstance() != null && CallState.isVideoCall) {
                    Logger.d(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.bibimessenger.bibi.c_jid", jid).putExtra("show", true));
                } else {
                    Bundle b = getIntent().getExtras();
                    b.putSerializable("com.bibimessenger.bibi.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT);
                    Logger.d(TAG, "!!!!!Start direct");
                    MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);
                    Intent i = new Intent(AppConstants.currentTabAction);
                    b.putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);
                    i.putExtras(b);
                    ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().openScreen(HomeActivity.class, i, null, false);
                }
            }
            break;
            // A missed call opens the recents tab (2) and broadcasts a badge update, unless a
            // calling screen is open, in which case it only logs.
            case NavigationManagerActivity.ACTION_SHOW_MISSED_CALL: {
                if (CallingFragmentActivity.getInstance() == null) {
                    showHomeScreen(2);
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenRecent.badge"));
                } else {
                    Logger.d(TAG, "has calling activity");
                }
            }
            break;
        }
    }

    /**
     * Finishes each tracked screen whose reference holder and referent are both still non-null.
     * The double check avoids dereferencing a cleared or absent reference.
     */
    private void clearActivitiesForNewConversation() {
        if (ActiveScreen.Refs.getContactInfo() != null && ActiveScreen.Refs.getContactInfo().get() != null) {
            ((ContactInfoActivity) ActiveScreen.Refs.getContactInfo().get()).finish();
        }
        if (ActiveScreen.Refs.getMapPicker() != null && ActiveScreen.Refs.getMapPicker().get() != null) {
            ((MapLocationPicker) ActiveScreen.Refs.getMapPicker().get()).finish();
        }
        if (ActiveScreen.Refs.getFileGallery() != null && ActiveScreen.Refs.getFileGallery().get() != null) {
            ((ZangiFileGalleryActivity) ActiveScreen.Refs.getFileGallery().get()).finish();
        }
        if (ActiveScreen.Refs.getGroupMembers() != null && ActiveScreen.Refs.getGroupMembers().get() != null) {
            ((GroupMembersActivity) ActiveScreen.Refs.getGroupMembers().get()).finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // SDK_INT > 20 means API 21 or higher, where finishAfterTransition exists; older versions
        // call plain finish. Either way the activity closes on its first resume and is never left
        // on screen.
        if (android.os.Build.VERSION.SDK_INT > 20) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "!!!!!onDestroy");
    }

    private void showHomeScreen(int tabPosition) {
        MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", tabPosition);
        Intent i = new Intent(AppConstants.currentTabAction);
        i.putExtra("com.bibimessenger.bibi.CURRENT_TAB_POSITION", tabPosition);
        i.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
        ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().openScreen(HomeActivity.class, i, null, false);
    }

}
