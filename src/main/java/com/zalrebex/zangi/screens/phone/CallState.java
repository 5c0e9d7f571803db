package com.zalrebex.zangi.screens.phone;

/**
 * The state of the call in progress, for screens outside the call screen. AvSession keeps it up to
 * date whenever a session opens or ends.
 */
public class CallState {

    /** True while a call session is open. */
    public static volatile boolean isActive;

    /** True while the current call is a video call. */
    public static volatile boolean isVideoCall;
}
