package com.zalrebex.zangi.enums;

/**
 * What the user chose on the incoming call screen.
 */
public enum CallAction {
    ACCEPT,
    MESSAGE,
    DECLINE
}
