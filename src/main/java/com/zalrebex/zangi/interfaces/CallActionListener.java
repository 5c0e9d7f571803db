package com.zalrebex.zangi.interfaces;

import com.zalrebex.zangi.enums.CallAction;

/**
 * Receives the action the user picked on the incoming call screen.
 */
public interface CallActionListener {

    void onPointEvent(CallAction point);
}
