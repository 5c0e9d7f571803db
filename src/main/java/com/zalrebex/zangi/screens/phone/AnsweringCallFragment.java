/*
 * Shows a call screen for the session passed to setSession. It looks up the contact for the
 * session's number, fills in the name, number, avatar and background, and slides the hang-up
 * button in. setSession must be called before onCreateView, because view setup reads the session's
 * number straight away. The hang-up button ends the call through hangUp, and the second button
 * writes a config flag and then starts a new call to the same number. Of the UI events from the
 * call layer, processUIEvent reacts only to CLOSE_ANSWERING_INCOMING, by hiding the keypad button
 * row.
 */
package com.zalrebex.zangi.screens.phone;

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
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.navigation.ChatNavigator;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.interfaces.CallUIListener;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.bibimessenger.bibi.R;

public class AnsweringCallFragment extends BaseScreenFragment implements CallUIListener {
    private static final String TAG = AnsweringCallFragment.class.getCanonicalName();
    private View rootView;
    private ZangiAVSessionUI session;
    private TextView displayNumberView;
    private TextView displayNameView;
    private ImageView avatarView;
    private Drawable defaultAvatar;
    private ImageView backgroundImage;
    private ImageView hangUpButton;
    private LinearLayout keypadButtonLayout;
    private ImageView unavailableKeypadButton;

    /**
     * Registers the class's canonical name as the screen tag and gives the screen the SCREEN_BUSY
     * state, the same state BusyCallFragment uses.
     */
    public AnsweringCallFragment() {
        setScreenTag(TAG);
        setScreenType(ScreenState.SCREEN_BUSY);
    }

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_answering_fragment, container, false);
        displayNameView = (TextView) rootView.findViewById(R.id.dial_display_name);
        displayNumberView = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarView = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        // The session is dereferenced without a null check, so setSession must already have been
        // called.
        final String phone = session.getNumber();
        final String countryIso = PhoneNumberUtils.getCountryCode();
        ZangiContact contact = getContactService().getContactByNumber(phone);
        final String displayNumber = DisplayUtils.getDisplayNumber(phone);
        displayNumberView.setText(displayNumber);
        // loadContactInfo receives the number formatted with the device's country code in its
        // photoUri slot, and its boolean result says whether an avatar was shown.
        String photoUri = PhoneNumberUtils.formatNumber(phone, countryIso, true);
        boolean hasAvatar = loadContactInfo(contact, avatarView, backgroundImage, rootView.findViewById(R.id.bg_layer_view), displayNameView, photoUri, 0, false);
        ViewUtils.applyNameStyle(displayNameView);
        // Text fitting is posted to the view's queue so it runs after the current pass, and it is
        // skipped if the fragment has been detached by then.
        displayNameView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fitTextSize(displayNameView, displayNameView.getTextSize());
                }
            }
        });
        // When an avatar is shown the number line is removed; without one the number stays visible
        // under the name.
        if (hasAvatar) {
            displayNumberView.setVisibility(View.GONE);
        } else {
            displayNumberView.setVisibility(View.VISIBLE);
        }
        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        keypadButtonLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        unavailableKeypadButton = (ImageView) rootView.findViewById(R.id.unavailable_keypad_button_image);
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first so repeated taps cannot call hangUp more than once.
                hangUpButton.setEnabled(false);
                hangUp(true);
            }
        });
        unavailableKeypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the call starts and re-enabled only when startCall
                // reports failure, so a started call leaves it off.
                unavailableKeypadButton.setEnabled(false);
                // CALL_OUT_ACTION is set to false in the config store before the new call is
                // placed.
                getConfigService().putBoolean("CALL_OUT_ACTION", false);
                boolean isStarted = ChatNavigator.startCall(getActivity(), session.getNumber());
                if (!isStarted) {
                    unavailableKeypadButton.setEnabled(true);
                }
            }
        });
        startSlideInAnimation();
        return rootView;
    }

    /**
     * Plays right_to_left_stone on the hang-up button only. It needs getContext, so it must run
     * while the fragment is attached.
     */
    private void startSlideInAnimation(){
        Context context = getContext();
        Animation rtl = AnimationUtils.loadAnimation(context, R.anim.right_to_left_stone);
        hangUpButton.startAnimation(rtl);
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        switch (args.getEventType()) {
            // This is the only event handled: it removes the keypad button row from the layout,
            // and every other event is ignored.
            case CLOSE_ANSWERING_INCOMING: {
                keypadButtonLayout.setVisibility(View.GONE);
                break;
            }
            default: {
                break;
            }
        }
    }
}
