package com.zalrebex.zangi.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bibimessenger.bibi.R;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventTypes;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.phone.AnsweringCallFragment;
import com.zalrebex.zangi.screens.phone.BusyCallFragment;
import com.zalrebex.zangi.screens.phone.CallTimer;
import com.zalrebex.zangi.screens.phone.DialerKeypadSheet;
import com.zalrebex.zangi.screens.phone.IncomingCallFragment;
import com.zalrebex.zangi.screens.phone.interfaces.CallHost;
import com.zalrebex.zangi.screens.phone.interfaces.CallUIListener;

/**
 * The call screen. It shows the fragment for the current call session: the incoming screen while
 * a call rings in, the screen of the call otherwise, and the busy screen when a call of ours is
 * refused or fails. It closes once no session is left, except on the busy screen, which the user
 * closes. Under the screen of a call, a bar shows the call's time and opens the keypad.
 */
public class CallingFragmentActivity extends AbstractZangiActivity implements CallHost {

    private static CallingFragmentActivity instance;

    /** Set once the user has acted on an incoming call. */
    public boolean userIntaracted;

    private boolean openChat;
    private Fragment currentFragment;
    private View callBar;
    private CallTimer callTimer;

    public static CallingFragmentActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.screen_calling);
        callBar = findViewById(R.id.call_bar);
        callTimer = (CallTimer) findViewById(R.id.call_timer);
        findViewById(R.id.call_keypad_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeypad();
            }
        });
        showCallScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showCallScreen();
    }

    /** A call screen that is finishing is no longer the call screen. */
    @Override
    public void finish() {
        super.finish();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * During an answered call, back opens the home screen above this one: the call goes on, and
     * the home screen's return-to-call bar closes it again to uncover this screen.
     */
    @Override
    public void onBackPressed() {
        if (AvSession.isActive()) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    public void setUserInterated() {
        userIntaracted = true;
    }

    @Override
    public void setOpenChat(boolean openChat) {
        this.openChat = openChat;
    }

    private void showCallScreen() {
        AvSession session = AvSession.getCurrentSession();
        if (session == null) {
            finish();
            return;
        }
        if (session.isIncoming() && !session.isConnected()) {
            showFragment(new IncomingCallFragment());
        } else {
            AnsweringCallFragment fragment = new AnsweringCallFragment();
            fragment.setSession(sessionUI(session));
            showFragment(fragment);
        }
        callBar.setVisibility(currentFragment instanceof AnsweringCallFragment ? View.VISIBLE : View.GONE);
        if (session.isConnected()) {
            callTimer.start(session.getConnectTime());
        } else {
            callTimer.setCallText(getString(R.string.calling));
        }
    }

    /** The in-call keypad; its hang-up button ends the call. */
    private void showKeypad() {
        final DialerKeypadSheet sheet = new DialerKeypadSheet();
        sheet.setHangUpListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                AvSession session = AvSession.getCurrentSession();
                if (session != null) {
                    session.hangUp();
                }
                finish();
            }
        });
        sheet.show(getSupportFragmentManager(), DialerKeypadSheet.class.getSimpleName());
    }

    private ZangiAVSessionUI sessionUI(AvSession session) {
        return new ZangiAVSessionUI(session.getRemoteNumber(), true,
                getEngine().getContactService().getContactByNumber(session.getRemoteNumber()));
    }

    private void showFragment(Fragment fragment) {
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.call_fragment_container, fragment).commitNowAllowingStateLoss();
    }

    private void sendUIEvent(AvSession session, ZangiUIEventTypes type) {
        if (currentFragment instanceof CallUIListener) {
            ((CallUIListener) currentFragment).processUIEvent(new ZangiUIEventArgs(session.getSessionId(), type));
        }
    }

    /** A call event from the native core's broadcast: the screen shown now is told. */
    public void onUIEvent(final ZangiUIEventArgs args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof CallUIListener) {
                    ((CallUIListener) currentFragment).processUIEvent(args);
                }
            }
        });
    }

    /**
     * Told by AvSession when the native core reports a change of a call (ZangiWrapper.CALL_*).
     */
    public void onCallStateChanged(final AvSession session, final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == ZangiWrapper.CALL_ACTIVE) {
                    showCallScreen();
                } else if (!session.isIncoming() && (state == ZangiWrapper.CALL_BUSY || state == ZangiWrapper.CALL_FAILED)) {
                    BusyCallFragment fragment = new BusyCallFragment();
                    fragment.setSession(sessionUI(session));
                    showFragment(fragment);
                    callBar.setVisibility(View.GONE);
                    sendUIEvent(session, state == ZangiWrapper.CALL_BUSY ? ZangiUIEventTypes.BUSY : ZangiUIEventTypes.FAILED);
                } else {
                    sendUIEvent(session, ZangiUIEventTypes.TERMINATED);
                    if (AvSession.getCurrentSession() == null) {
                        finish();
                    } else {
                        showCallScreen();
                    }
                }
            }
        });
    }
}
