package com.zalrebex.zangi.core.services.impl;

/**
 * The kinds of notification the app posts (see NotificationEngine).
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public enum NotificationType {
        MESSAGE,
        CALL,
        MISSED_CALL,
        JOIN
    }
}
