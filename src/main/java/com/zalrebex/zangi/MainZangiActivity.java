/*
 * Entry activity that decides, on launch or on a new intent, whether to show the home screen, a
 * call screen, a conversation or the registration flow, and that reacts to registration events.
 * onCreate records crash-report user data and finishes at once if a home or main activity already
 * exists. Otherwise it stores screen sizes, registers three broadcast receivers and retries
 * pending file transfers, then either dispatches the intent's "action" extra through handleAction
 * or chooses between home and registration from the engine state and the "continue" flag. Static
 * fields (the arguments bundle, firstLogin, actionHandled, fromPush and a weak self-reference)
 * carry state across instances and are read by onResume and the registration handlers. Most paths
 * to home go through showHomeScreen, which shows a blocking verify dialog to dummy users instead;
 * that dialog's button wipes stored configuration, signs out and recreates the activity.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.helpers.PreferenceKeys;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatService;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.navigation.ActivityNavigation;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.images.ImageCache;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.zalrebex.zangi.screens.navigation.Navigator;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.bibimessenger.bibi.R;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainZangiActivity extends AbstractZangiActivity {

    private static String TAG = MainZangiActivity.class.getCanonicalName();
    /**
     * Request code only logged in onActivityResult; the registration screen is started with the
     * literal 4854 instead.
     */
    private static final int RC_SPLASH = 0;

    /**
     * Codes read from the "action" int extra by handleAction, with ACTION_NONE as the default when
     * the key is missing; 0, 5, 6 and any unlisted value have no case of their own and end in the
     * missed-call branch.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_CHAT_SCREEN = 5;
    public static final int ACTION_SHOW_HOME1_SCREEN = 6;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    /**
     * Static bundle shared with every reader of getArguments; handlers write CURRENT_TAB_POSITION
     * and the fromLogin flag into it before showing home, and signOutClickHandler clears it and
     * then stores the dummy number in it.
     */
    private static Bundle arguments = new Bundle();
    /**
     * Set whenever this class starts registration; while true, onResume does not re-show home and
     * REGISTRATION_NOK goes to loginFailed instead of wiping stored configuration.
     */
    public static boolean firstLogin;
    /**
     * Guards loginSuccess so isRegistred and fromLogin are written only on the first success after
     * it is cleared; actions 2 and 4 set it, and sign-out and REGISTRATION_NOK clear it.
     */
    public static boolean actionHandled;
    private BroadcastReceiver mRingToneStateReceiver;

    /**
     * Weak so that the static reference does not keep a destroyed activity alive; setInstance
     * replaces the whole reference instead of mutating it.
     */
    private static WeakReference<MainZangiActivity> thisWeak = new WeakReference<MainZangiActivity>(
            null);
    private BroadcastReceiver mLoginSuccessReceiver;
    /**
     * Set when a missed-call action found a call screen open; onResume shows home and clears it
     * once no call screen remains.
     */
    private static boolean fromPush = false;
    /**
     * Set when handleAction has just chosen the home tab (contacts or recent), so that the
     * onResume that follows does not put tab 0 back.
     */
    private boolean tabChosen;

    /**
     * Removes the image-cache entry keyed by the broadcast's "msgId" extra.
     */
    private BroadcastReceiver mRemoveFromCacheReceiver;

    public static Bundle getArguments() {
        return arguments;
    }

    public static void setArguments(Bundle arguments) {
        MainZangiActivity.arguments = arguments;
    }

    public MainZangiActivity() {
        Logger.d(TAG, "MainAppActivity Constructor!!!!!");
    }

    /**
     * Synchronized with setInstance; returns null before onCreate completes its full path and
     * after onDestroy of the registered instance.
     */
    public static synchronized MainZangiActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(MainZangiActivity instance) {
        thisWeak = new WeakReference<MainZangiActivity>(instance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "MAIN onCreate!!!!!");
        // Consumes the language-change flag: if it is set, it is cleared on this launch.
        if (NotificationEngine.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
            NotificationEngine.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
        }
        // Crash-report user data is set before super.onCreate; the outer catch keeps an exception
        // here from stopping startup.
        try {
            Crashlytics crashlytics = Crashlytics.getInstance();
            if (crashlytics != null) {
                String userName = null;
                String userIdentifier = null;
                Profile profile = NotificationEngine.getInstance().getProfileService().getProfile();
                if (profile != null) {
                    // The display name falls back to "unknown user" when the profile has no
                    // number.
                    userName = ChatService.getDisplayName(profile, profile.getNumber() != null ? profile.getNumber() : "unknown user");
                } else {
                    userName = "unregistered user";
                }
                // With a null profile this call throws and the catch supplies "unknown number", so
                // an unregistered user is reported with that identifier.
                try {
                    userIdentifier = profile.getNumber();
                } catch (Exception e) {
                    e.printStackTrace();
                    userIdentifier = "unknown number";
                }
                Crashlytics.setUserName(userName);
                Crashlytics.setUserIdentifier(userIdentifier);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);

        // A duplicate launch finishes here, before any receiver is registered or setInstance runs;
        // onDestroy depends on the receiver fields still being null in that case.
        if (HomeActivity.getInstance() != null || getEngine().getMainActivity() != null) {
            finish();
            return;
        }

        // Sizes are rewritten only when the real height differs from the stored one, for example
        // on first launch when the stored value is 0.
        int[] screenSizeAfter = DisplayUtils.getRealScreenSize(this);
        int screenRealHeightBefore = getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.bibimessenger.bibi.core.c.b", 0);
        if (screenRealHeightBefore != screenSizeAfter[1]) {
            int[] screenSizeBefore = DisplayUtils.getScreenSize(this);
            getConfigurationService().putInt("SCREEN_WIDHT.com.bibimessenger.bibi.core.c.b", screenSizeBefore[0]);
            getConfigurationService().putInt("SCREEN_HEIGHT.com.bibimessenger.bibi.core.c.b", screenSizeBefore[1]);

            getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.bibimessenger.bibi.core.c.b", screenSizeAfter[0]);
            getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.bibimessenger.bibi.core.c.b", screenSizeAfter[1]);
        }
        // The engine keeps this as its main activity; onDestroy clears it only if it still points
        // here.
        getEngine().setMainActivity(this);
        mRemoveFromCacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("msgId");
                Logger.i(TAG,"CACHE_onReceive msgId = " + id);
                ImageCache imageCache = ImageLoader.getImageCache();
                if (imageCache != null) {
                    imageCache.remove(id);
                    Logger.i(TAG,"CACHE_onReceive removeFromCache msgId = " + id);
                }
            }
        };
        registerReceiver(mRemoveFromCacheReceiver, new IntentFilter("com.bibimessenger.bibi.REMOVE_FROM_CACHE_RECEIVER"));
        // Pending file transfers are retried on every full creation, before the intent is
        // dispatched.
        resendFiles();
        Bundle extras = getIntent().getExtras();
        // While this activity is in front, the volume keys adjust the ring stream.
        setVolumeControlStream(AudioManager.STREAM_RING);
        // Ringer mode changes are passed to the sound service.
        mRingToneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                getSoundService().onRingerModeChanged();
            }
        };
        // The login broadcast only forwards to the engine's onLogin; the registration result
        // handling is in actionRegistrationEvent.
        mLoginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                getEngine().onLogin();
            }
        };
        registerReceiver(mRingToneStateReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        registerReceiver(mLoginSuccessReceiver, new IntentFilter("com.bibimessenger.bibi.Login"));
        // An intent carrying an "action" extra is dispatched by handleAction; otherwise the choice
        // depends on whether the engine is already running.
        if (extras != null && extras.get("action") != null) {
            handleAction(extras);
        } else {
            if (getEngine().isStarted()) {
                Logger.e(TAG, "!!!!!!!!!!!!ENGINE STARTED");
                showHomeScreen();

            } else {
                // The "continue" flag is read before the engine starts; signOutClickHandler sets
                // it to false, so a launch after sign-out goes to registration.
                boolean isAutoLogin = getConfigurationService().getBoolean(
                        "continue", false);
                // The engine is started whether or not auto-login applies.
                getEngine().start(getApplicationContext().getAssets());

                if (isAutoLogin) {
                    Logger.e(TAG, "!!!!!!!!!!!!AUTOLOGIN STATE");
                    showHomeScreen();
                } else {
                    Logger.e(TAG, "!!!!!!!!!!!!CONTINUE STATE"
                            + getConfigurationService().getString(
                            PreferenceKeys.GCM_REG_ID_KEY,
                            "!!!!!NO GCM REG ID"));
                    startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                    // Marks a first login so that a REGISTRATION_NOK during it goes to loginFailed
                    // rather than wiping configuration.
                    firstLogin = true;
                }
            }
        }
        // Only reached on the full path; an instance that finished early leaves the previous
        // reference in place.
        setInstance(this);
    }

    /**
     * Incoming pending messages get a download retry and outgoing ones an upload retry; for
     * example, one incoming and one outgoing pending message give one retryDownload and one
     * retryUpload call.
     */
    private void resendFiles() {
        List<ZangiMessage> messages = ZangiEngine.getInstance().getMessageStorage().getPendingFileMessages();
        if (messages.size() > 0) {
            for (ZangiMessage msg : messages) {
                if (msg.isIncoming()) {
                    NotificationEngine.getInstance().getTransferService().retryDownload(msg);
                } else {
                    NotificationEngine.getInstance().getTransferService().retryUpload(msg);
                }
            }
        }
    }

    /**
     * The screen to open travels as a serializable enum extra, and the request code 4854 is the
     * one onActivityResult matches.
     */
    private void startRegistrationScreen(RegistrationActivity.RegistrationScreen registrationScreen) {
        Intent intent = new Intent(MainZangiActivity.this, RegistrationActivity.class);
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", registrationScreen);
        startActivityForResult(intent, 4854);
    }

    /**
     * Does nothing while the app is in the background or home is already up; a registered user
     * sees home only after passing all registration pages (otherwise it only logs), and an
     * unregistered user is sent to registration.
     */
    private void connectFailed() {
        Logger.v(TAG, "Connection failed!!!!!" + HomeActivity.getInstance());

        if (ZangiApplication.isAppInBackground() || HomeActivity.getInstance() != null) {
            return;
        }

        boolean regStatus = getConfigurationService().getBoolean(
                "isRegistred", false);
        if (regStatus) {
            boolean passedAllRegistrationPages = getConfigurationService().getBoolean(
                    "isPassedAllRegistrationPages", false);
            if (passedAllRegistrationPages) {
                showHomeScreen();
            }
            Logger.e(TAG, "SHOW HOME CONNECTION FAILED!!!!!");

        } else {
            startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        }
    }

    /**
     * In the background it returns before anything else, so no LOGIN_SUCCESS broadcast is sent; in
     * the foreground the navigator is reset and the broadcast goes out on every success.
     */
    private void loginSuccess() {
        Logger.d(TAG, "!!!!!loginSuccess");

        if (ZangiApplication.isAppInBackground()) {
            return;
        }

        // Only the first success after actionHandled is cleared marks the user registered and sets
        // fromLogin for the home screen.
        if (!actionHandled) {
            getConfigurationService().putBoolean("isRegistred", true,
                    true);
            getArguments().putBoolean("com.bibimessenger.bibi.fromLogin", true);
            actionHandled = true;
        }

        Navigator.reset();
        sendBroadcast(new Intent("com.bibimessenger.bibi.LOGIN_SUCCESS"));
    }

    /**
     * Stops the engine and hides the status icon at once; the toast and the registration screen
     * are posted to a Handler bound to the calling thread's looper, so they run after the current
     * message.
     */
    private void loginFailed() {
        getEngine().stop();
        getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);

        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),
                        R.string.login_failed, Toast.LENGTH_SHORT).show();
                Logger.v(TAG, "Login failed!!!!!");
                startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
            }
        });
    }

    /**
     * Event types other than the three handled here are ignored.
     */
    public void actionRegistrationEvent(ZangiRegistrationEventArgs e) {
        switch (e.getEventType()) {
            case REGISTRATION_OK:
                loginSuccess();
                // isRegistred is written here as well, so it is set even when loginSuccess
                // returned early in the background.
                getConfigurationService().putBoolean("isRegistred",
                        true, true);
                break;
            case REGISTRATION_NOK:
                // A failure during the first login only goes back to registration; a failure for
                // an existing account wipes the stored configuration.
                if (firstLogin) {
                    loginFailed();
                } else {
                    // The current number is read before clear() so that it survives as
                    // LAST_IDENTITY_USERNAME.
                    String currentPhoneNumber = PhoneNumberUtils.getCurrentNumber("");
                    getConfigurationService().getString(
                            PreferenceKeys.GCM_REG_ID_KEY, "");
                    getConfigurationService().clear();
                    getConfigurationService().putString(
                            "LAST_IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", currentPhoneNumber,
                            true);
                    NotificationEngine.getInstance().stop();

                    // Sign-out runs on the app executor off the main thread; any exception is only
                    // logged.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                StickerWebService.getInstance().signOut();
                            } catch (Exception e) {
                                Logger.w(TAG, "Error" + e.getMessage());
                            }
                            return null;
                        }
                    }.executeOnExecutor(ZangiApplication.getAppExecutor());
                    // These flags are written after clear(), so they are all that remains besides
                    // the last username.
                    getConfigurationService().putBoolean("isRegistred",
                            false, true);
                    getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
                    // Resets the login state so that the next failure goes to loginFailed and the
                    // next success writes the registered flags again.
                    firstLogin = true;
                    actionHandled = false;
                    Logger.e("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK");
                    Toast.makeText(getApplicationContext(),
                            R.string.number_or_password_invalid,
                            Toast.LENGTH_LONG).show();
                    startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                    getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
                }
                break;
            case CONNECTION_NOK:
                connectFailed();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The most recent screen is compared by canonical class name with home and conversation.
        String activeScreenAction = getScreenService().getLastScreen(0);
        Logger.d(TAG, "!!!!!MAIN ON RESUME" + activeScreenAction);

        String homeScreenClass = HomeActivity.class.getCanonicalName();
        String talkScreenClass = ConversationFragment.class.getCanonicalName();

        // Returning while the last screen was home or a conversation re-shows home on tab 0,
        // unless a first login is in progress or an action has just chosen the tab.
        if ((homeScreenClass.equals(activeScreenAction)
                || talkScreenClass.equals(activeScreenAction)) && !firstLogin && !tabChosen) {
            getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);
            showHomeScreen();
            Logger.d(TAG, "!!!!!Show home screen ");
        }
        // Reset on every resume so that a tab choice by handleAction affects only the first resume
        // after it.
        tabChosen = false;
        if (fromPush
                && CallingFragmentActivity.getInstance() == null) {
            showHomeScreen();
            fromPush = false;
            Logger.d(TAG, "!!!!!Main resumed after push"
                    + CallingFragmentActivity.getInstance());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "MAIN NEW INTENT!!!!!" + intent);

        // Only logs; the intent is handled the same way whether or not the engine runs.
        if (!NotificationEngine.getInstance().isStarted()) {
            Logger.d(TAG, "Engine was stopped!!!!!");
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // An explicit target class in the intent takes priority over the action extra.
            Class<?> clazz = (Class<?>) intent
                    .getSerializableExtra("com.bibimessenger.bibi.FragmentName");
            if (clazz != null && clazz.equals(HomeActivity.class)) {
                showHomeScreen();
                Logger.e(TAG, "FROM BUNDLE !!!!!");
            } else {

                // Extras without "action" read as ACTION_NONE here and end in the missed-call
                // branch, which opens home on tab 1 when no call is up.
                handleAction(extras);
            }
        } else if (intent != null
                && intent.getCategories() != null
                && intent.getCategories().contains(
                Intent.CATEGORY_LAUNCHER)) {
            // A launcher relaunch without extras restores the last screen unless there is none or
            // it was home, in which case showHomeScreen applies the dummy-user check.
            String activeScreenAction = getScreenService().getLastScreen(0);
            if (activeScreenAction != null
                    && !HomeActivity.class.getCanonicalName().equals(
                    activeScreenAction)) {
                getScreenService().show(activeScreenAction);
            } else {
                showHomeScreen();

                Logger.e(TAG, "FROM BUNDLE 2222222!!!!!");
            }
        } else {
            showHomeScreen();
            Logger.e(TAG, "FROM BUNDLE 3333333333!!!!!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RC_SPLASH:
                    Logger.i(TAG, "Result from splash screen");
                    break;
                case 4854:
                    if (data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        ActivityNavigation nav = (ActivityNavigation) data.getSerializableExtra(
                                "BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                        Logger.i(TAG, "onActivityResult() ActivityNavigation = " + nav.name());
                        // Only SHOW_HOME_SCREEN acts; it opens home through the screen navigator
                        // directly, not through showHomeScreen, so the dummy-user check is not
                        // applied on this path.
                        switch (nav) {
                            case SHOW_HOME_SCREEN:
                                ((NotificationEngine) NotificationEngine.getInstance()).getScreenNavigator().show(HomeActivity.class);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
    }

    private void handleAction(Bundle extras) {
        Logger.d(TAG, "!!!!!Bundle" + extras);
        int action = extras.getInt("action", ACTION_NONE);
        switch (action) {
            case ACTION_RESTORE_LAST_STATE:
                // screen-id is used only when no call screen is open and no last screen is
                // recorded.
                String screen = extras.getString("screen-id");
                String lastScreen = getScreenService().getLastScreen(0);
                Logger.i(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + lastScreen);
                // An ongoing call always takes priority over restoring state.
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                } else {
                    if (lastScreen != null) {
                        getScreenService().show(lastScreen);
                    } else {
                        BaseScreenFragment.ScreenState screenState = BaseScreenFragment
                                .getScreenState();
                        // Only SETUPSPLASH_T starts registration; for every state, show(screen) is
                        // still called afterwards.
                        switch (screenState) {
                            case SETUPSPLASH_T:
                                startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                                firstLogin = true;
                                break;
                        }

                        Logger.d(TAG, "!!!!!Screen id=" + screen);
                        boolean res = getScreenService().show(screen);

                        // If the requested screen cannot be shown, home is the fallback.
                        if (!res) {
                            Logger.e(TAG, "SHOW HOME DEFAULT STATE!!!!!");
                            showHomeScreen();
                        }
                    }
                }
                break;
            case ACTION_SHOW_AVSCREEN:
                Logger.i(TAG, "Main.ACTION_SHOW_AVSCREEN");
                getScreenService().showCallScreen();
                actionHandled = true;
                break;
            case ACTION_SHOW_CONTSHARE_SCREEN:
                // Contact-share opens home on tab 2, missed calls on tab 1.
                getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 2);
                tabChosen = true;
                showHomeScreen();
                break;
            case ACTION_SHOW_SMS:
                // The notification data is a parcelable under the unreadMsgAction key; when it is
                // missing, only actionHandled is set.
                MsgNotification msg = extras
                        .getParcelable(AppConstants.unreadMsgAction);
                if (msg != null) {
                    Navigator.open(msg.getConversationId(), null, msg.getMessageId(), msg.getNumber(), msg.getName(), null);
                }
                Logger.d(TAG, "Run from notification!!!!!");
                actionHandled = true;
                break;
            default:
                Logger.d(TAG, "MainZangiActivity handleAction default: case");
                // falls through to the missed call handling
            case ACTION_SHOW_MISSED_CALL:
                Logger.d(TAG, "Missed notification!!!!!"
                        + CallingFragmentActivity.getInstance());
                // With a call screen open it returns to the call and sets fromPush, so onResume
                // shows home once the call screen is gone.
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                    fromPush = true;
                    break;
                } else {
                    // The recent-calls badge broadcast is sent before home opens on tab 1.
                    ZangiApplication
                            .getContext()
                            .sendBroadcast(
                                    new Intent(
                                            "com.bibimessenger.bibi.ScreenRecent.badge"));
                    getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 1);
                    tabChosen = true;
                    showHomeScreen();
                    break;
                }
        }
    }

    /**
     * Dummy users get the verify dialog instead of home, so every caller of this method is blocked
     * until they sign out.
     */
    private void showHomeScreen() {
        if (getConfigurationService().getBoolean("IS_DUMMY_USER.com.bibimessenger.bibi.core.c.b", false))
            showAlertWithMessage(R.string.dummy_force_verify);
        else
            getScreenService().show(HomeActivity.class);
    }

    /**
     * Builds a non-cancelable dialog whose key listener returns true for every key, back included,
     * so the verify button is the only way to close it.
     */
    protected void showAlertWithMessage(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(id);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.verify_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                signOutClickHandler();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Logger.i(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode);
                return true;
            }
        });
        dialog.show();
    }

    private void signOutClickHandler() {
        // Values needed after clear() are read first: the dummy number, current number, language,
        // push token and missed-call count.
        final String dummyUserNumber = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.bibimessenger.bibi.core.c.b", null);
        ZangiMainApplication.callFacebookLogout(MainZangiActivity.this);
        getConfigurationService().putBoolean(AppConstants.firstLoginSuccessKey, false);
        final String currentPhoneNumber = PhoneNumberUtils.getCurrentNumber("");
        final String language = getConfigurationService().getString(AppConstants.languageCodeKey,
                "default");
        final String pushToken = getConfigurationService().getString(
                PreferenceKeys.GCM_REG_ID_KEY, "");
        String savedPushToken = getConfigurationService().getString(
                PreferenceKeys.GCM_REG_ID_KEY, null);
        int missedCallCount = getConfigurationService().getInt(
                AppConstants.missedCallsLabel, 0);
        // Both the static arguments and the stored configuration are emptied, then the number,
        // missed-call count and language are written back.
        getArguments().clear();
        getConfigurationService().clear();
        getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", currentPhoneNumber, true);
        getConfigurationService().putInt(AppConstants.missedCallsLabel, missedCallCount);
        getConfigurationService().putString(AppConstants.languageCodeKey, language);
        if (savedPushToken != null)
            getConfigurationService().putString(
                    "LOCALIZATION_LANGUAGE",
                    "en");
        Logger.w(TAG, "AsyncTaskAsyncTask start");

        // The push token is updated and sign-out is sent on the app executor; any exception is
        // only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Logger.w(TAG, "AppHTTPServicesAppHTTPServices");
                    StickerWebService.getInstance().updatePushToken(pushToken, false);
                    StickerWebService.getInstance().signOut();
                } catch (Exception ex) {
                    Logger.w(TAG, "Error" + ex.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getAppExecutor());
        // Clearing "continue" and marking the user unregistered makes the recreated activity open
        // registration rather than home.
        getConfigurationService().putBoolean("isRegistred", false, true);
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getConfigurationService().putBoolean("continue", false, true);
        MainZangiActivity.firstLogin = true;
        MainZangiActivity.actionHandled = false;
        // fromLogin is written false explicitly, after the earlier clear of the arguments bundle.
        MainZangiActivity.arguments.putBoolean("com.bibimessenger.bibi.fromLogin", false);

        // Home is finished so that, after recreation, onCreate does not find it and stop early.
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        ((NotificationEngine) NotificationEngine.getInstance()).cancelAllNotifications();
        new Thread(new Runnable() {

            @Override
            public void run() {
                StickerWebService.getInstance().updatePushToken(pushToken, false);
                StickerWebService.getInstance().signOut();
            }
        }).start();
        // Stopped before recreate(), so the new instance finds no session and opens registration.
        NotificationEngine.getInstance().stop();
        // The dummy number is carried in the static arguments bundle, which recreate() leaves in
        // place because it is a static field.
        getArguments().putString("DUMMY_USER_NUMBER.com.bibimessenger.bibi.core.c.b", dummyUserNumber);
        recreate();
    }

    @Override
    protected void onDestroy() {
        // Only clears the engine's main activity if it points here, so a duplicate that finished
        // early leaves the live one registered.
        if (this == getEngine().getMainActivity()) {
            NotificationEngine.getInstance().setMainActivity(null);
        }
        // not registered when onCreate finished early
        if (mRemoveFromCacheReceiver != null) {
            unregisterReceiver(mRemoveFromCacheReceiver);
        }
        // Both of these receivers are assigned together in onCreate before either is registered,
        // so this one check covers both.
        if (mRingToneStateReceiver != null) {
            unregisterReceiver(mRingToneStateReceiver);
            unregisterReceiver(mLoginSuccessReceiver);
        }
        Logger.d(TAG, "!!!!! onDestroy");
        // Drops the static reference so getInstance returns null once this instance is gone; a
        // duplicate that finished early leaves the live one's.
        if (getInstance() == this) {
            setInstance(null);
        }
        super.onDestroy();
    }
}
