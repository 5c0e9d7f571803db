/*
 * Shows the screen for an outgoing call that did not connect, and lets the user retry or hang up.
 * onCreateView fills in caller details for the session from setSession, which must be set first
 * because its number is read at once. processUIEvent then chooses the info text and the retry
 * row's visibility from the reason the call ended. Only BUSY shows the retry row: the hang-up
 * layout slides in, and the row fades in once that slide ends. A retry either places a VoIP call
 * on a background thread, storing the new session id in the activity arguments, or hands the
 * number to ChatNavigator.startCall.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.navigation.ChatNavigator;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.interfaces.CallUIListener;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.bibimessenger.bibi.R;

public class BusyCallFragment extends BaseScreenFragment implements CallUIListener {
    private static final String TAG = BusyCallFragment.class.getCanonicalName();
    private View rootView;
    private ZangiAVSessionUI session;
    private TextView infoView;
    private TextView displayNumberView;
    private TextView displayNameView;
    private ImageView avatarView;
    private Drawable defaultAvatar;
    private ImageView retryButtonImage;
    private ImageView backgroundImage;
    private LinearLayout retryButtonLayout;
    private LinearLayout hangUpLayout;
    private ImageView hangUpButton;

    /**
     * Uses the SCREEN_BUSY screen state and the class's canonical name as the tag.
     */
    public BusyCallFragment() {
        setScreenTag(TAG);
        setScreenType(ScreenState.SCREEN_BUSY);
    }

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view and wires the two buttons. The lint suppression covers the view casts, and
     * hangUpLayout and hangUpButton are looked up under different ids.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreateView");
        rootView = inflater.inflate(R.layout.screen_busy, container, false);
        displayNameView = (TextView) rootView.findViewById(R.id.dial_display_name);
        displayNumberView = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarView = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        infoView = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        retryButtonLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        hangUpLayout = (LinearLayout) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
        final String phone = session.getNumber();
        final String countryIso = PhoneNumberUtils.getCountryCode();
        ZangiContact contact = getContactService().getContactByNumber(phone);
        final String displayNumber = DisplayUtils.getDisplayNumber(phone);
        displayNumberView.setText(displayNumber);
        // The number formatted with the device's country code goes into loadContactInfo's photoUri
        // slot, and the result says whether an avatar was loaded.
        String photoUri = PhoneNumberUtils.formatNumber(phone, countryIso, true);
        boolean hasAvatar = loadContactInfo(contact, avatarView, backgroundImage, rootView.findViewById(R.id.bg_layer_view), displayNameView, photoUri, 0, false);
        ViewUtils.applyNameStyle(displayNameView);
        // Fitting is deferred to the view's queue and skipped if the fragment is no longer added
        // when it runs.
        displayNameView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fitTextSize(displayNameView, displayNameView.getTextSize());
                }
            }
        });
        // The number line is shown only when no avatar could be loaded.
        if (hasAvatar) {
            displayNumberView.setVisibility(View.GONE);
        } else {
            displayNumberView.setVisibility(View.VISIBLE);
        }
        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryButtonImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before hangUp so a double tap cannot end the call twice.
                hangUpButton.setEnabled(false);
                hangUp(true);
            }
        });
        retryButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for the whole attempt. Each path below either closes
                // the screen, which leaves it off, or turns it back on.
                retryButtonImage.setEnabled(false);
                if (session == null) {
                    closeScreen();
                    return;
                }
                // Without a connection the user sees a toast and the button is re-enabled so the
                // retry can be tried again.
                if (!getConnectionService().isConnected()) {
                    showToast(R.string.not_connected);
                    retryButtonImage.setEnabled(true);
                    return;
                }
                Logger.d(TAG, "!!!!!Make retry to" + session.getNumber());
                // VoIP sessions redial through makeVoipCall. With no contact, the session number
                // is both the caller argument and the target; otherwise the contact's call number
                // is the target. For example, session number N with a contact whose call number is
                // C gives makeVoipCall(N, C).
                if (session.isVoip()) {
                    if (session.getContact() == null) {
                        makeVoipCall(session.getNumber(), session.getNumber());
                    } else {
                        makeVoipCall(session.getNumber(), session.getContact().getCallNumber());
                    }
                } else {
                    ChatNavigator.startCall(getActivity(), session.getNumber());
                }
                // The button is re-enabled as soon as the call is started, without waiting for the
                // background VoIP thread.
                retryButtonImage.setEnabled(true);
            }
        });
        return rootView;
    }

    /**
     * Slides hangUpLayout in with right_to_left_stone. When that slide ends, the given view is set
     * to VISIBLE and faded in with alpha_swipe, so the view appears only after the slide.
     */
    private void showWithAnimation(final View view) {
        Context context = getContext();
        Animation rtl = AnimationUtils.loadAnimation(context, R.anim.right_to_left_stone);
        hangUpLayout.startAnimation(rtl);
        rtl.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeanim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                view.startAnimation(fadeanim);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Re-enables hang-up, then on a new thread formats from with the device's country code and
     * passes it with number to startVoipCall. A returned session has its id stored in the activity
     * arguments under the AV_SESSION_ID key; a null result leaves the arguments untouched.
     */
    private void makeVoipCall(final String from, final String number) {
        hangUpButton.setEnabled(true);
        Thread thread = new Thread("VoipCallThread") {
            @Override
            public void run() {
                String countryIso = PhoneNumberUtils.getCountryCode();
                String phone = PhoneNumberUtils.formatNumber(from, countryIso, true);
                AvSession avSession = ChatNavigator.startVoipCall(getActivity(), number, phone, true);
                if (avSession != null) {
                    Logger.d(TAG, "makeVoipCall Put Serializable Session Id = " + avSession.getSessionId() + " getActivityArgs()= " + getActivityArgs().toString());
                    getActivityArgs().putString("com.bibimessenger.bibi.AV_SESSION_ID", avSession.getSessionId());
                }
            }
        };
        thread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        // Each case writes its reason into infoView and sets the retry row. The null checks let
        // this run before onCreateView has bound the views.
        switch (args.getEventType()) {
            // An incomplete address removes the retry row entirely.
            case INCOMPLETEADDRESS: {
                Logger.d(TAG, "PING-PONG processUIEvent INCOMPLETEADDRESS");
                if (infoView != null) {
                    infoView.setText(R.string.incomplete_address);
                }
                if (retryButtonLayout != null) {
                    retryButtonLayout.setVisibility(View.GONE);
                }
                break;
            }
            case BUSY: {
                Logger.d(TAG, "PING-PONG processUIEvent BUSY");
                if (infoView != null) {
                    infoView.setText(R.string.user_busy);
                }
                if (retryButtonLayout != null) {
                    // INVISIBLE, not GONE, keeps the row's space in the layout while it is hidden;
                    // showWithAnimation makes it visible after the hang-up slide.
                    retryButtonLayout.setVisibility(View.INVISIBLE);
                    showWithAnimation(retryButtonLayout);
                }
                break;
            }
            case FAILED: {
                Logger.d(TAG, "PING-PONG processUIEvent FAILED");
                if (infoView != null) {
                    // While the connection service reports registration, the failure is shown as
                    // the contact being offline; otherwise it is shown as a failed call.
                    if (getConnectionService().isRegistered()) {
                        infoView.setText(R.string.contact_offline);
                    } else {
                        infoView.setText(R.string.call_failed);
                    }
                }
                if (retryButtonLayout != null) {
                    retryButtonLayout.setVisibility(View.GONE);
                }
                break;
            }
            // Closing an outgoing answer is shown as a failed call, and retry is removed.
            case CLOSE_ANSWERING_OUTGOING: {
                Logger.d(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_OUTGOING");
                if (infoView != null) {
                    infoView.setText(R.string.call_failed);
                }
                if (retryButtonLayout != null) {
                    retryButtonLayout.setVisibility(View.GONE);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
