package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.screens.ActiveScreen;

/**
 * Whether the app is in the foreground, for the native core.
 */
public class PresenceService {

    private ActiveScreen activeScreen;
    private boolean foreground;
    private boolean active;

    public void setActiveScreen(ActiveScreen activeScreen) {
        this.activeScreen = activeScreen;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
