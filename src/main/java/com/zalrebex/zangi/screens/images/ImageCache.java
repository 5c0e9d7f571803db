package com.zalrebex.zangi.screens.images;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Images in memory by key, within a size in kilobytes.
 */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache(int maxKilobytes) {
        super(maxKilobytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }
}
