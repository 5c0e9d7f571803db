package com.zalrebex.zangi.callbacks;

import android.graphics.Bitmap;

/**
 * Told when an image load ends; the bitmap is null when nothing could be loaded.
 */
public interface ImageLoadCallback {

    void onImageLoaded(Bitmap bitmap);
}
