package com.zalrebex.zangi.core.model.recent;

/**
 * Kind of a call in the recent list.
 */
public enum RecentType {
    OUTGOING,
    CANCELED,
    ZANGI_OUT,
    INCOMING,
    MISSED,
    CALLBACK
}
