package com.zalrebex.zangi.screens.loaders;

import android.widget.ImageView;

import com.zalrebex.zangi.callbacks.ImageLoadCallback;

/**
 * Loads the image of a message into a view; the placeholder shows when there is nothing to load.
 */
public class ImageLoader {

    /**
     * item is the message whose image is wanted. The callback is told the bitmap shown, or null.
     */
    public void loadImage(Object item, ImageView imageView, int placeholder, ImageLoadCallback callback) {
        if (imageView == null) {
            return;
        }
        // TODO(chat-media): ZangiMessage carries no attachment file yet to read the image from.
        imageView.setImageResource(placeholder);
        if (callback != null) {
            callback.onImageLoaded(null);
        }
    }
}
