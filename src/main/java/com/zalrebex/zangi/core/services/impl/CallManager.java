package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.screens.ActiveScreen;

/**
 * The calls, reached as the engine's getCallService().
 */
public class CallManager {

    private ActiveScreen activeScreen;
    private boolean active;

    public void setActiveScreen(ActiveScreen activeScreen) {
        this.activeScreen = activeScreen;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void showContactJoined(String jid, String name) {
        // TODO(background)
    }

    /**
     * The open call with this number on the other side, or null.
     */
    public com.zalrebex.zangi.core.signal.AvSession getCall(String number) {
        return com.zalrebex.zangi.core.signal.AvSession.getSessionByNumber(number);
    }
}
