package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Profile;

/**
 * Chat-wide lookups: the names that profiles show.
 */
public class ChatService {

    private static final ChatService INSTANCE = new ChatService();

    public static ChatService getInstance() {
        return INSTANCE;
    }

    /** The profile's first and last name, or the fallback when the profile has neither. */
    public static String getDisplayName(Profile profile, String fallback) {
        if (profile == null) {
            return fallback;
        }
        String first = profile.getFirstName() != null ? profile.getFirstName().trim() : "";
        String last = profile.getLastName() != null ? profile.getLastName().trim() : "";
        String name = (first + " " + last).trim();
        return name.isEmpty() ? fallback : name;
    }

    public static String getProfileDisplayName(Profile profile, String fallback) {
        return getDisplayName(profile, fallback);
    }

    /** Asks for the presence of the number (online, last seen); the answer comes as an instant message. */
    public void requestContact(String number) {
        ZangiEngine.getInstance().getConnectionService().requestNumberStatus(number);
    }

    public Profile getProfile(String number) {
        return ZangiEngine.getInstance().getProfileService().getProfile(number);
    }
}
