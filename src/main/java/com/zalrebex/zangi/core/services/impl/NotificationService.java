package com.zalrebex.zangi.core.services.impl;

/**
 * The app's message and call notifications.
 */
public class NotificationService {

    /** Reads the notification settings again (quick chat, previews, sounds). */
    public void refresh() {
        // TODO(background)
    }
}
