/*
 * Incoming-call screen. A SwipeController on the container view turns gestures into CallAction
 * values for callbackListener, which accepts, declines, or ends the call and opens a chat with the
 * caller. Three enabled flags gate those actions: endCall clears all of them, acceptCall clears
 * accept, and the BUSY, FAILED and terminate events in processUIEvent clear accept and decline.
 * Caller details come from the current AvSession in showCallInfo, which onResume calls each time
 * the screen returns. The swipe controller is started there and finalized when the view or the
 * fragment is destroyed.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.enums.CallAction;
import com.zalrebex.zangi.interfaces.CallActionListener;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.interfaces.CallHost;
import com.zalrebex.zangi.screens.phone.interfaces.CallUIListener;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.bibimessenger.bibi.R;

public class IncomingCallFragment extends BaseScreenFragment implements CallUIListener {
    private static final String TAG = IncomingCallFragment.class.getCanonicalName();
    /**
     * Created in onCreateView and started in onResume. It is set to null after being finalized, so
     * onDestroyView and onDestroy together finalize it at most once.
     */
    SwipeController swipeController;
    private TextView displayNameView;
    private TextView displayNumberView;
    private ImageView avatarView;
    private ImageView backgroundImage;

    /**
     * Set by showCallInfo from the remote number and read by startConversation to attach the
     * contact to the chat; it is null when the number matches no contact.
     */
    private ZangiContact contact;
    private View backgroundLayer;
    private CallTimer callTimer;
    private RelativeLayout optionsLayout;

    public IncomingCallFragment() {
        setScreenTag(TAG);
        setScreenType(ScreenState.INCOMING_CALL);
    }

    /**
     * Gates for the three swipe actions, all starting true. Once a flag is false its action is
     * ignored, which keeps a call from being accepted or declined twice.
     */
    boolean acceptEnabled = true;
    boolean declineEnabled = true;
    boolean messageEnabled = true;

    CallActionListener callbackListener = new CallActionListener() {

        @Override
        public void onPointEvent(CallAction point) {
            Log.d("callback", "PointEnum = " + point.name());
            switch (point) {
                case ACCEPT: {
                    try {
                        // Marks the host CallingFragmentActivity as interacted with before the
                        // gate check. Any exception, such as a failed cast under a different host,
                        // is printed and the accept still goes ahead.
                        CallingFragmentActivity callingFragmentActivity = (CallingFragmentActivity) getActivity();
                        if (!callingFragmentActivity.userIntaracted) {
                            callingFragmentActivity.setUserInterated();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!acceptEnabled) {
                        break;
                    }

                    // The ringtone is silenced before acceptCall, which receives false so the call
                    // is accepted without video.
                    NotificationEngine.getInstance().getRingtoneService().setActive(false);
                    acceptCall(false);
                    break;
                }
                case MESSAGE: {
                    if (!messageEnabled) {
                        break;
                    }
                    callTimer.setVisibility(View.VISIBLE);
                    AvSession session = getAvSession();
                    // Tells the host to open the chat; the cast requires the activity to implement
                    // CallHost.
                    if (getActivity() != null) {
                        ((CallHost) getActivity()).setOpenChat(true);
                    }
                    if (session == null) {
                        break;
                    }
                    // The chat opens before the call ends. With HomeActivity running the call ends
                    // at once; otherwise it ends one second (1000 ms) later on the main handler.
                    startConversation(session.getRemoteNumber(), displayNameView.getText().toString());
                    if (HomeActivity.getInstance() != null) {
                        endCall(false);
                    } else {
                        ZangiMainApplication.getMainHandler().postDelayed(() -> endCallLater(), 1000L);
                    }

                    break;
                }
                case DECLINE: {
                    try {
                        // Same interaction marking as for accept, with exceptions printed and
                        // ignored.
                        CallingFragmentActivity callingFragmentActivity = (CallingFragmentActivity) getActivity();
                        if (!callingFragmentActivity.userIntaracted) {
                            callingFragmentActivity.setUserInterated();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!declineEnabled) {
                        break;
                    }

                    // Passes true so declineCall receives busy, and endCall also closes all three
                    // gates.
                    endCall(true);
                    if (callTimer != null) {
                        callTimer.setVisibility(View.VISIBLE);
                    }
                    break;

                }

                default:
                    break;
            }
        }

        private void endCallLater() {
            endCall(false);
        }

    };

    /**
     * A null number only shows the invalid-number toast. Otherwise a one-to-one SmsConversation
     * titled with caption is built, bound to the contact if one was found or else to the raw
     * number. With no HomeActivity it opens without a host; otherwise the screen stack is cleared
     * and it opens inside drawer_layout.
     */
    void startConversation(String number, String caption) {
        if (number == null) {
            showToast(R.string.invalid_number);
            return;
        }

        Logger.d(TAG, "!!!!!Start conversation with " + number);
        SmsConversation sms = new SmsConversation();
        sms.title = caption;
        sms.setGroup(false);
        if (contact != null) {
            sms.setContact(contact, number);
            sms.setContactInfo(contact);
        } else {
            sms.setNumber(number);
        }

        sms.title = caption;
        // Marks the screen being opened as coming from a call.
        ActiveScreen.instance.setFromCall(true);
        HomeActivity act = HomeActivity.getInstance();
        if (act == null) {
            ActiveScreen.instance.openConversation(sms, null, null, null);
        } else {
            ActiveScreen.instance.clearScreens();
            ActiveScreen.instance.openConversation(sms, act, R.id.drawer_layout, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_incoming_call, container, false);
        View containerView = view.findViewById(R.id.container_view);
        swipeController = new SwipeController(containerView, callbackListener);
        optionsLayout = (RelativeLayout) view.findViewById(R.id.layout_options);
        avatarView = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        backgroundImage = (ImageView) view.findViewById(R.id.calling_screen_bg);
        backgroundLayer = view.findViewById(R.id.bg_layer_view);
        displayNameView = (TextView) view.findViewById(R.id.incoming_display_name);
        displayNumberView = (TextView) view.findViewById(R.id.incoming_display_number);
        callTimer = (CallTimer) view.findViewById(R.id.view_incall_textView_info);
        ViewUtils.applyNameStyle(displayNameView);
        // prepareView runs here on the whole view, and again on optionsLayout in onResume.
        prepareView(view);
        return view;
    }

    /**
     * Shows the call-ended text if the timer and context still exist, closes every gate, then
     * declines, passing busy to declineCall unchanged.
     */
    private void endCall(boolean busy) {
        if (callTimer != null && getContext() != null) {
            callTimer.setCallText(getContext().getString(R.string.call_end));
        }
        messageEnabled = false;
        declineEnabled = false;
        acceptEnabled = false;
        declineCall(busy);
    }


    /**
     * Records the video choice in the activity arguments, then accepts only when a session exists
     * and is not already active, so a repeated accept does nothing.
     */
    private void acceptCall(boolean video) {
        acceptEnabled = false;
        getActivityArgs().putBoolean(AppConstants.ACCEPT_WITH_VIDEO, video);
        if (!isSessionActive() && getAvSession() != null) {
            getAvSession().accept();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // prepareView runs before super.onResume. If onDestroyView cleared swipeController,
        // onCreateView will have rebuilt it before this runs, so start has an object to call.
        prepareView(optionsLayout);
        super.onResume();
        showCallInfo(null);
        swipeController.start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (swipeController != null) {
                swipeController.finalize();
                swipeController = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (swipeController != null) {
                swipeController.finalize();
                swipeController = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i(TAG, "!!!!!onDetach!!!");
    }

    /**
     * Forwards connection changes to the call timer, which exists only after onCreateView.
     */
    public void onConnectionStatusChanged(boolean connect, Boolean is) {
        callTimer.connectionStatusChanged(connect, is);
    }

    public void showCallInfo(final String phone) {
        Logger.d(TAG, "PING-PONG OnRtmpEvent showCallInfo");
        AvSession session = getAvSession();
        if (session == null) {
            return;
        }
        // With no current session the method returns early and the views keep their previous
        // content.
        final String remoteNumber = session.getRemoteNumber();
        contact = getContactService().getContactByNumber(remoteNumber);
        final String displayNumber = DisplayUtils.getDisplayNumber(remoteNumber);
        displayNumberView.setText(displayNumber);
        // The name line starts with the display number before loadContactInfo runs on it.
        displayNameView.setText(displayNumber);
        String iso = PhoneNumberUtils.getCountryCode();
        String photoUri = PhoneNumberUtils.formatNumber(session.getRemoteNumber(), iso, true);
        boolean showNumber = true;
        // Four cases: a known contact hides the number if an avatar loads; a username call with a
        // display name puts that name in the photoUri slot and keeps the number shown; a username
        // call without one uses the username and hides the number if an avatar loads; any other
        // unknown caller hides the number unless no avatar loads.
        if (contact == null) {
            // username calls show the caller's name, or the username when no name is set
            if (session.isUsernameCall()) {
                if (session.getDisplayName().length() != 0) {
                    photoUri = session.getDisplayName();
                } else {
                    photoUri = session.getUsername();
                    showNumber = false;
                }
            } else {
                displayNumberView.setVisibility(View.GONE);
                showNumber = false;
            }
        } else {
            showNumber = false;
        }
        boolean hasAvatar = loadContactInfo(contact, avatarView, backgroundImage, backgroundLayer, displayNameView, photoUri, 0, false);
        displayNameView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fitTextSize(displayNameView, displayNameView.getTextSize());
                }
            }
        });
        if (hasAvatar && showNumber == false) {
            displayNumberView.setVisibility(View.GONE);
        } else {
            displayNumberView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a session exists and reports itself active; otherwise it logs the session,
     * which may be null, and returns false.
     */
    private boolean isSessionActive() {
        AvSession session = getAvSession();
        if (session != null) {
            if (session.isActive()) {
                return true;
            }
        }
        Logger.d(TAG, "!!!!!AVSession is=" + session);
        return false;
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent");
        // BUSY, FAILED and the terminate events close the accept and decline gates but leave the
        // message gate open.
        switch (args.getEventType()) {
            case INCOMING: {
                Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent INCOMING Session ID= " + args.getSessionId());
                break;
            }
            case BUSY: {
                Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent BUSY Session ID= " + args.getSessionId());
                declineEnabled = false;
                acceptEnabled = false;
                if (callTimer != null) {
                    callTimer.setCallText(getContext().getString(R.string.call_end));
                }
                break;
            }
            case FAILED: {
                Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent FAILED Session ID= " + args.getSessionId());
                declineEnabled = false;
                acceptEnabled = false;
                // FAILED also shows the failure text and hangs up.
                callTimer.setCallText(getContext().getString(R.string.call_failed));
                hangUp(true);
                break;
            }

            // TERMINATED shares the TERMWAIT block, and both show the call-ended text.
            case TERMINATED:
            case TERMWAIT: {
                Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent BUSY Session ID= " + args.getSessionId());
                declineEnabled = false;
                acceptEnabled = false;
                if (callTimer != null) {
                    callTimer.setCallText(getContext().getString(R.string.call_end));
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
