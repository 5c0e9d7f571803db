/*
 * Shows the main layout while it routes the action code carried in its intent to a screen. The
 * trampoline activity starts it when no app screen is alive. onNewIntent swaps in each newer
 * intent, onResume runs handleAction and then deletes the action key, so each code is acted on
 * once. Its message routing covers more cases than the trampoline: resuming a calling chat,
 * showing the chat over a video call, showing a conversation inside an existing home screen, or
 * starting HomeActivity on tab 0. It opens home with startScreen rather than openScreen.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.navigation.ActivityNavigation;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.CallState;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.bibimessenger.bibi.R;

public class NavigationManagerSplashActivity extends Activity {
    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();

    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 0x3;
    public static final int ACTION_SHOW_SMS = 0x4;
    public static final int ACTION_SHOW_MISSED_CALL = 0x7;

    private static final long delayTime = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    private void handleAction(Intent intent){
        Bundle bundle = intent.getExtras();
        // get() is used for the check because getInt() returns 0 for a missing key. After onResume
        // removes the key, a repeated resume returns here.
        if (bundle == null || bundle.get(AppConstants.zangiAction) == null)
            return;
        Logger.d(TAG, "Action="+bundle.getInt(AppConstants.zangiAction));
        int action = bundle.getInt(AppConstants.zangiAction);
        switch (action) {
            case NavigationManagerSplashActivity.ACTION_SHOW_CONTSHARE_SCREEN: {
                if (CallingFragmentActivity.getInstance() == null) {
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
            case NavigationManagerSplashActivity.ACTION_SHOW_SMS: {
                MsgNotification msgNotification = bundle.getParcelable(AppConstants.unreadMsgAction);
                String jid = "";
                if (msgNotification != null) {
                    jid = msgNotification.getJid();
                }
                boolean isCancelNotificationIfOffline = getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false);
                if (isCancelNotificationIfOffline) {
                    ((NotificationEngine) NotificationEngine.getInstance()).cancelCallNotificationsIfOffline();
                }
                // A live calling chat takes priority when no call is in progress, and it is
                // restarted with this intent. If a call is in progress, the video-call and home
                // branches are tried instead.
                if (ActiveScreen.Refs.getCallingChat() != null && ActiveScreen.Refs.getCallingChat().get() != null && !NotificationEngine.getInstance().isCallInProgress()) {
                    ActiveScreen.Refs.startCallingChat(intent, null, null);
                    Logger.d(TAG, "!!!!!Start from calling chat");
                } else if (CallingFragmentActivity.getInstance() != null && CallState.isVideoCall) {
                    Logger.d(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.bibimessenger.bibi.c_jid", jid).putExtra("show", true));
                } else if (HomeActivity.getInstance() != null) {
                    Bundle b = getIntent().getExtras();
                    if (ActiveScreen.Refs.getCallingChat() == null) {
                        ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().showFragment(ConversationFragment.class, b);
                        Logger.d(TAG, "!!!!!Start home 1");
                    } else if (!ActiveScreen.Refs.getCurrentConversation().getJid().equals(jid)) {
                        if (!ActiveScreen.Refs.containsConversation(jid)) {
                            ActiveScreen.Refs.clearConversation();
                            ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().showFragment(ConversationFragment.class, b);
                        }
                        Logger.d(TAG, "!!!!!Start home 2");
                    }
                    Logger.d(TAG, "!!!!!Start home");
                } else {
                    // With no home screen, HomeActivity is started on tab 0 with the SHOW_CHAT
                    // navigation type added to the launch extras.
                    Bundle b = getIntent().getExtras();
                    b.putSerializable("com.bibimessenger.bibi.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT);
                    Logger.d(TAG, "!!!!!Start direct");
                    MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);
                    Intent i = new Intent(AppConstants.currentTabAction);
                    b.putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);
                    i.putExtras(b);
                    ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().startScreen(HomeActivity.class, i, null);
                }
            }
            break;
            case NavigationManagerSplashActivity.ACTION_SHOW_MISSED_CALL: {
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "!!!!!onNewIntent");
        // Without setIntent, getIntent() would keep returning the first intent and onResume would
        // act on stale extras.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");
        // Each intent's action runs once: coming back to this screen repeats nothing, and the
        // intent that onNewIntent brings runs on the resume that follows.
        handleAction(getIntent());
        getIntent().removeExtra(AppConstants.zangiAction);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "!!!!!onDestroy");
    }

    /**
     * The action code is read inside handleAction, so it is still present; onResume removes it
     * only after handleAction returns.
     */
    private void showHomeScreen(int tabPosition) {
        MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", tabPosition);
        Intent i = new Intent(AppConstants.currentTabAction);
        i.putExtra("com.bibimessenger.bibi.CURRENT_TAB_POSITION", tabPosition);
        i.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
        ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().startScreen(HomeActivity.class, i, null);
    }

}
