package com.zalrebex.zangi.screens.images;

/**
 * The memory caches of message images and of avatars.
 */
public class ImageLoader {

    private static final ImageCache imageCache = new ImageCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    private static final ImageCache avatarCache = new ImageCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 16));

    public static ImageCache getImageCache() {
        return imageCache;
    }

    public static ImageCache getAvatarCache() {
        return avatarCache;
    }

    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    /** Drops the avatar cached under the key. */
    public void invalidate(String key) {
        if (key != null) {
            avatarCache.remove(key);
        }
    }
}
