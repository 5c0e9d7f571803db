package com.zalrebex.zangi.screens.phone.interfaces;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/**
 * A call screen that reacts to call events.
 */
public interface CallUIListener {

    void processUIEvent(ZangiUIEventArgs args);
}
