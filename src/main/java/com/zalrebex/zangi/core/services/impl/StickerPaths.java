package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Where stickers and avatars are kept on disk; each path ends with a separator so a name can
 * follow it.
 */
public class StickerPaths {

    public static final String BASE_PATH = ZangiApplication.getContext().getFilesDir().getAbsolutePath() + "/";
    public static final String rootPath = BASE_PATH + "stickers/";
    public static final String stickersDir = rootPath;
    public static final String stickersPath = rootPath;
    public static final String unzipDirPath = rootPath;
    public static final String avatarsDir = BASE_PATH + "avatars/";
    public static final String PROFILE_PICTURES_DIR = avatarsDir;
    public static final String CONTACT_AVATARS_PATH = BASE_PATH + "contact_avatars/";
    public static final String SMS_AVATARS_PATH = BASE_PATH + "sms_avatars/";
    public static final String CACHE_ROOT_PATH = ZangiApplication.getContext().getCacheDir().getAbsolutePath() + "/";
}
