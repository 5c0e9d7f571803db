package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ContactAvatarHelper;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.ZangiProfileService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's own profile and the profiles of other users, kept and asked for by the number's
 * canonical form (PhoneNumberUtils.normalize), which also names each user's picture folder.
 */
public class ProfileService implements ZangiProfileService {

    /** The registered user's own profile: the profile of the number registered; null before registration. */
    public Profile getProfile() {
        String number = PhoneNumberUtils.getCurrentUserNumber();
        return number == null ? null : getProfile(number);
    }

    // The profiles heard from the server, by number.
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();

    /** The stored profile of the number; null until the server has sent it. */
    public Profile getProfile(String number) {
        return number == null ? null : profiles.get(PhoneNumberUtils.normalize(number));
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

    /** Whether the server has the profile of the number as updateProfile sent it. */
    public boolean isProfileSynced(String number, boolean own) {
        return ZangiEngine.getInstance().getConfigurationService().getBoolean("PROFILE_SYNCED." + number, false);
    }

    /**
     * Sends the profile of the number (names and avatar reference) to the server because its field
     * ("avatar") changed; once the server has it, the profile counts as synced.
     */
    public void updateProfile(final Profile profile, final String number, String field) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (StickerWebService.postForm("profile/set", "number", number, "first_name", profile.getFirstName(),
                            "last_name", profile.getLastName(), "img", profile.getImg()) != null) {
                        ZangiEngine.getInstance().getConfigurationService().putBoolean("PROFILE_SYNCED." + number, true, true);
                    }
                } catch (IOException e) {
                    // the profile stays unsynced
                }
            }
        }).start();
    }

    /** Asks for the profile; with force, even when it is stored already. */
    public void requestProfile(String asked, boolean force) {
        final String number = PhoneNumberUtils.normalize(asked);
        if (number == null || (!force && profiles.containsKey(number))) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] answer = fetch("profile/get", number);
                if (answer == null) {
                    return;
                }
                // The answer is the first name, the last name and the avatar reference, a line each.
                String[] fields = new String(answer, StandardCharsets.UTF_8).split("\n", -1);
                Profile profile = new Profile(number, fields[0], fields[1]);
                profile.setImg(fields[2]);
                profiles.put(number, profile);
                if (!profile.getImg().isEmpty()) {
                    downloadAvatar(number);
                }
            }
        }).start();
    }

    /** Fetches the avatar picture of the profile with that number. */
    public void downloadAvatar(String asked) {
        final String number = PhoneNumberUtils.normalize(asked);
        if (number == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] picture = fetch("profile/avatar", number);
                File file = new File(StickerPaths.PROFILE_PICTURES_DIR + number + "/avatar.png");
                try {
                    if (picture == null || (file.exists() && Arrays.equals(picture, Files.readAllBytes(file.toPath())))) {
                        return;
                    }
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), picture);
                } catch (IOException e) {
                    return;
                }
                // A new picture: the screens showing this number draw it again.
                ZangiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ContactAvatarHelper.INSTANCE.notifyContactAvatarUpdated(number);
                    }
                });
            }
        }).start();
    }

    /** The server's answer to the request about the number; null when it has none or cannot be reached. */
    private static byte[] fetch(String path, String number) {
        try {
            return StickerWebService.postForm(path, "number", number);
        } catch (IOException e) {
            return null;
        }
    }
}
