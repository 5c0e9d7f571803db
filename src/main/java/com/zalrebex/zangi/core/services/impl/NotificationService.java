package com.zalrebex.zangi.core.services.impl;

/**
 * The app's message and call notifications.
 */
public class NotificationService {

    /**
     * Reads the notification settings again (quick chat, previews, sounds). NotificationEngine reads
     * them from Preferences at each notification, so nothing is kept here to read again.
     */
    public void refresh() {
    }
}
