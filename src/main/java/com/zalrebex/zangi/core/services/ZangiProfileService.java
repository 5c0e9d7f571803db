package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.Profile;

/**
 * The profiles of the user and of other users, as the home screen asks for them after
 * registration.
 */
public interface ZangiProfileService {

    Profile getProfile(String number);

    void requestProfile(String number);

    boolean isProfileSynced(String number, boolean own);

    void updateProfile(Profile profile, String number, String field);
}
