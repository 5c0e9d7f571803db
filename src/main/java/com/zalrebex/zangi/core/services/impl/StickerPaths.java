package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Where stickers and avatars are kept on disk; each path ends with a separator so a name can
 * follow it.
 */
public class StickerPaths {

    private static final String FILES_DIR = ZangiApplication.getContext().getFilesDir().getAbsolutePath() + "/";
    /** The sticker root, as the sticker screens name it. */
    public static final String rootPath = FILES_DIR + "stickers/";
    public static final String PROFILE_PICTURES_DIR = FILES_DIR + "avatars/";
    public static final String SMS_AVATARS_PATH = FILES_DIR + "sms_avatars/";
    public static final String CACHE_ROOT_PATH = ZangiApplication.getContext().getCacheDir().getAbsolutePath() + "/";
}
