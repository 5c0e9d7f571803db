package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.ZangiProfileService;

/**
 * The user's own profile and the profiles of other users.
 */
public class ProfileService implements ZangiProfileService {

    /** The registered user's own profile: the profile of the number registered; null before registration. */
    public Profile getProfile() {
        String number = com.zalrebex.zangi.core.helpers.PhoneNumberUtils.getCurrentUserNumber();
        return number == null ? null : getProfile(number);
    }

    public Profile getProfile(String number) {
        return null; // TODO(contact-info)
    }

    public Profile getProfileByNumber(String number) {
        return getProfile(number);
    }

    /** The user's own profile. */
    public Profile getMyProfile() {
        return getProfile();
    }

    public void requestProfile(String number) {
        requestProfile(number, false);
    }

    public boolean isProfileSynced(String number, boolean own) {
        return false; // TODO(home)
    }

    public void updateProfile(Profile profile, String number, String field) {
        // TODO(home)
    }

    /** Asks for the profile; with force, even when it is stored already. */
    public void requestProfile(String number, boolean force) {
        // TODO(contact-info)
    }

    /** Fetches the avatar picture of the profile with that number. */
    public void downloadAvatar(String number) {
        // TODO(contact-info)
    }
}
