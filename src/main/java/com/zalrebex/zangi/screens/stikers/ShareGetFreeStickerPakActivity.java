/*
 * Lets the user share a link on Facebook and, once the post is confirmed, asks the sticker web
 * service to grant a free sticker pack. onCreate sets up or restores the active Facebook session
 * and wires the one button. onStart and each click fetch localized share text in the background
 * into four share fields, then either start a login or call postStatusUpdate. postStatusUpdate
 * shows the native share dialog when the installed Facebook app supports it and a web feed dialog
 * otherwise; a confirmed post on either path fetches the user's Graph id and hands it to
 * afterPost, which records the grant in configuration. A cancelled share brings up
 * getFreeMinutesAlert, which offers a retry or logs the cancellation.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.services.ScreenNavigator;
import com.bibimessenger.bibi.R;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ShareGetFreeStickerPakActivity extends AppModeNotifierActivity {
    /**
     * Starts as NONE; only the web feed path of postStatusUpdate sets it to POST_STATUS_UPDATE.
     */
    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }
    public final String URL_PREFIX_USER ="https://graph.facebook.com/me";
    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Forwards lifecycle calls and activity results to the Facebook SDK, so results of the native
     * share dialog reach dialogCallback.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * The four share fields stay null until a getShareLinkText task finishes, so a dialog built
     * before that carries null values.
     */
    private String logoLink;
    private String shareCaption;
    private String shareLink;
    private String shareDescription;
    private TextView countyCountText;
    private RelativeLayout progressLayout;
    private RelativeLayout buttonLoginLogout;
    private ListItem userInfoItem = new ListItem();
    private JSONObject jsonArray = null;
    /**
     * Sticker pack id supplied by the launching intent and sent to the server in afterPost.
     */
    private String sharingStickerId;
    /**
     * Chooses the branch in postStatusUpdate: native share dialog when true, web feed dialog when
     * false.
     */
    private boolean canPresentShareDialog;
    private String facebookId;

    @Override
    protected ScreenNavigator getScreenService() {
        return ((NotificationEngine)NotificationEngine.getInstance()).getScreenNavigator();
    }

    @Override
    protected ConfigurationService getConfigurationService() {
        return NotificationEngine.getInstance().getConfigurationService();
    }

    protected ZangiMainApplication getAppZangiMain(){
        return (ZangiMainApplication) getApplication();
    }

    /**
     * One callback is shared by the UI helper, the session opening calls and the onStart/onStop
     * registration, so every session state change reruns updateView.
     */
    private Session.StatusCallback statusCallback = new ShareGetFreeStickerPakActivity.SessionStatusCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created and given onCreate before any dialog call can be tracked, which is
        // why it comes before the layout and the session setup.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.share_get_free_stickers_pac);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.share_get_free_title);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        countyCountText=(TextView) findViewById(R.id.text_id);
        progressLayout=(RelativeLayout) findViewById(R.id.progressBar);
        buttonLoginLogout =(RelativeLayout) findViewById(R.id.layout_id);

        // An existing active session is reused. Otherwise one is restored from saved state or
        // created new, and it is opened for reading at once only when a cached token was loaded
        // (CREATED_TOKEN_LOADED), so a first-time user sees no login until tapping the button.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }

        sharingStickerId = getIntent().getStringExtra(AppConstants.sharingStickerIdKey);

        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        // Captured once here and checked by this listener; updateView later swaps in a listener
        // that reads the current active session each time.
        final Session finalSession = Session.getActiveSession();

        buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fetch runs asynchronously, so the dialog opened below may still use the
                // values loaded by the fetch started in onStart.
                getShareLinkText();
                if (!finalSession.isOpened()) {
                    onClickLogin();
                } else {
                    postStatusUpdate();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The native dialog is tracked through uiHelper, so its result comes back through
     * onActivityResult to dialogCallback; the web feed dialog handles its result in its own
     * listener.
     */
    final void postStatusUpdate() {
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder().build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            Bundle postParams = new Bundle();
            WebDialog.FeedDialogBuilder feedDialog = new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), postParams);
            feedDialog.setName(shareCaption).setPicture(logoLink).setDescription(shareDescription).setLink(shareLink)
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // A null or empty bundle counts as a cancelled or failed post and brings up
                    // the retry alert. Otherwise the value under the first key is taken as the
                    // post id; for example, a bundle with a single non-null string entry yields
                    // that string, and a null value does nothing.
                    if (values != null) {
                        Set<String> keySet = values.keySet();
                        ArrayList<String> keys = new ArrayList<String>();
                        keys.addAll(keySet);
                        if (keys.size()>0) {
                            String postId = values.get(keys.get(0)) != null ? (String) values.get(keys.get(0)) : null;
                            if (postId!=null) {
                                if (Session.getActiveSession().isOpened()) {
                                    // The Graph "me" request supplies the user id that afterPost
                                    // sends to the server; it is skipped if the session is no
                                    // longer open.
                                    Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                                        @Override
                                        public void onCompleted(GraphUser user, Response response) {
                                            if (user != null) {
                                                afterPost(user.getId());
                                            }
                                        }
                                    }).executeAsync();
                                }

                                // Runs once a post id is seen, whether or not the session was open
                                // for the request above.
                                ZangiMainApplication.callFacebookLogout(ShareGetFreeStickerPakActivity.this);
                            }
                        } else {
                            getFreeMinutesAlert();
                        }
                    } else {
                        getFreeMinutesAlert();
                    }
                }
            }).build().show();

            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Carries the same four share fields as the feed dialog, so both paths post the same content.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this) .setName(shareCaption).setPicture(logoLink).setDescription(shareDescription).setLink(shareLink);
    }

    /**
     * Runs on every session state change. Once the session is open it replaces the button's
     * listener with one that checks the current session instead of the one captured in onCreate;
     * while the session is not open it leaves the listener as it is.
     */
    private void updateView() {
        Session session = Session.getActiveSession();
        if (session.isOpened()) {
            session.getAccessToken();

            buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!session.isOpened()) {
                        onClickLogin();
                    } else {
                        getShareLinkText();
                        postStatusUpdate();
                    }
                }
            });
        }
    }

    /**
     * Requests the "fb.share" properties for the device language in the background and copies four
     * keys into the share fields on the UI thread. For a device set to German, locale is "de". An
     * IOException is logged and yields null, which leaves the earlier values in place.
     */
    public void getShareLinkText() {
        String locale = Locale.getDefault().getLanguage();

        AsyncTask<Void, Void, ServiceResult<Map<String, String>>> task = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {

            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                ServiceResult<Map<String, String>> response = null;
                try {
                    response = StickerWebService.getInstance().getLocalizedProperties("fb.share",locale,false);
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> response) {
                super.onPostExecute(response);

                if (response != null) {
                    // A key absent from the body sets its field to null.
                    shareLink = response.getBody().get("fb.share.link");
                    shareCaption = response.getBody().get("fb.share.caption");
                    logoLink = response.getBody().get("fb.share.logo.link");
                    shareDescription = response.getBody().get("fb.share.desc");
                }

            }
        };
        task.execute();
    }

    /**
     * A session that is neither open nor closed, such as a new one or one with a loaded token, is
     * opened in place. A closed session cannot be reopened, so a new active session is opened
     * instead with the login UI allowed.
     */
    private void onClickLogin() {
        final Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    /**
     * Shown when a share was cancelled or did not post. Continue calls postStatusUpdate again
     * using the share fields already loaded; Close only sends a "Canceled" analytics event and
     * leaves the screen open.
     */
    private void getFreeMinutesAlert() {
        AlertDialog.Builder builder = com.zalrebex.zangi.utils.DialogUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.free_minutes_alert_text);
        builder.setPositiveButton(getString(R.string.continue_txt).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                postStatusUpdate();
            }
        });
        builder.setNegativeButton(getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Tracker tracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerId.APP_TRACKER);
                tracker.setScreenName("UserPromotionsDescription");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Social").setAction("Canceled (Get Free Minutes)").setLabel("Facebook").build());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // The layout is set after show(), and it stretches the dialog window to the full screen
        // width.
        alert.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        com.zalrebex.zangi.utils.DialogUtils.setDialogButtonsStyle(alert);
    }
    /**
     * Sends the stored username, the sticker id and the Facebook user id to addFreeStickers in the
     * background while the progress layout is visible. On success it sends an analytics event,
     * shows a confirmation, sets the share-available count to 0 and marks the share complete. On
     * failure, including an IOException that leaves the response null, it shows a balance message
     * and finishes the activity.
     */
    private void afterPost(final String friendId) {
         progressLayout.setVisibility(View.VISIBLE);
        Session.getActiveSession();

        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> response = null;
                try {
                    response =  StickerWebService.getInstance().addFreeStickers(getConfigurationService().getString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", ""), "add", sharingStickerId, friendId, false);
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> response) {
                super.onPostExecute(response);
                // Both a null response and one that is not ok take the failure branch.
                if (response != null && response.isOk()) {
                    Tracker tracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerId.APP_TRACKER);
                    tracker.setScreenName("UserPromotionsDescription");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Social").setAction("Get Free Minutes").setLabel("Facebook").build());

                    BaseScreenFragment.showCustomToast(ShareGetFreeStickerPakActivity.this, R.string.sticker_share_complite);
                    progressLayout.setVisibility(View.GONE);
                    getConfigurationService().putInt(AppConstants.stickerShareAvailableKey, 0);
                    getConfigurationService().putBoolean(AppConstants.facebookShareCompleteForStickerKey, true, true);

                } else {
                    BaseScreenFragment.showCustomToast(ShareGetFreeStickerPakActivity.this, R.string.sticker_buy_text_sms_balance);
                    progressLayout.setVisibility(View.GONE);
                    finish();
                }
            }
        };
        task.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Prefetches the share text so it is usually loaded before the button is tapped, and registers
     * the status callback while the activity is visible; onStop removes it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        getShareLinkText();
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    /**
     * The session has to see the result first to finish a login; uiHelper then routes native share
     * dialog results to dialogCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        facebookId = Session.getActiveSession().getApplicationId();
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }


    /**
     * Saving the session here is what lets onCreate restore it from the bundle after the activity
     * is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    /**
     * Ignores the state and exception it is given; any change just reruns updateView.
     */
    class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateView();
        }

    }

    /**
     * Handles native share dialog results; errors are only logged. On completion, the DID_COMPLETE
     * and COMPLETION_GESTURE extras decide the outcome: without a gesture, didComplete alone
     * counts as posted; with a gesture, only "post" counts, so "cancel" together with didComplete
     * true still shows the retry alert. A counted post fetches the Graph user and passes its id to
     * afterPost.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Logger.debug("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            if (data != null) {
                Set<String> keySet = data.keySet();
                ArrayList<String> keys = new ArrayList<String>();
                keys.addAll(keySet);

                boolean didComplete = (Boolean) data.get("com.facebook.platform.extra.DID_COMPLETE");
                String completionGesture = (String) data.get("com.facebook.platform.extra.COMPLETION_GESTURE");

                if (completionGesture == null) {
                    if (!didComplete) {
                        getFreeMinutesAlert();
                    } else {
                        if (Session.getActiveSession().isOpened()) {
                            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                        afterPost(user.getId());
                                    }
                                }
                            }).executeAsync();
                        }
                    }

                } else {
                    if (!didComplete || !completionGesture.equals("post")) {
                        getFreeMinutesAlert();
                    } else {
                        if (Session.getActiveSession().isOpened()) {
                            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                        afterPost(user.getId());
                                    }
                                }
                            }).executeAsync();
                        }
                    }
                }

            }
            // Logged after every completion, including cancelled shares and a null data bundle.
            Logger.debug("HelloFacebook", "Success!");
        }
    };
}
