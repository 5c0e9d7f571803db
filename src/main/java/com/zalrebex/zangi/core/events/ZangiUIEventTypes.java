package com.zalrebex.zangi.core.events;

/**
 * Kinds of call events that the call screens react to.
 */
public enum ZangiUIEventTypes {
    INCOMING,
    BUSY,
    FAILED,
    TERMINATED,
    TERMWAIT,
    INCOMPLETEADDRESS,
    CLOSE_ANSWERING_INCOMING,
    CLOSE_ANSWERING_OUTGOING
}
