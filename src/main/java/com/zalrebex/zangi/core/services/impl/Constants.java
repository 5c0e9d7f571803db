package com.zalrebex.zangi.core.services.impl;

/**
 * Folder names the services share. PROFILE_DIR holds one folder per number, with its
 * "avatar.png".
 */
public final class Constants {

    public static final String PROFILE_DIR = StickerPaths.PROFILE_PICTURES_DIR;

    private Constants() {
    }
}
