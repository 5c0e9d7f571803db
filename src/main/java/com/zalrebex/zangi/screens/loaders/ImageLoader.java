package com.zalrebex.zangi.screens.loaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrebex.zangi.callbacks.ImageLoadCallback;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.images.ImageCache;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the image of a message into a view; the placeholder shows when there is nothing to load.
 * Each image is kept in the message image cache under its message's id.
 */
public class ImageLoader {

    private static final ImageCache cache = com.zalrebex.zangi.screens.images.ImageLoader.getImageCache();

    /**
     * item is the message whose image is wanted. The callback is told the bitmap shown, or null.
     */
    public void loadImage(Object item, ImageView imageView, int placeholder, ImageLoadCallback callback) {
        if (imageView == null) {
            return;
        }
        Bitmap bitmap = null;
        if (item instanceof ZangiMessage && ((ZangiMessage) item).getFilePath() != null) {
            String id = String.valueOf(((ZangiMessage) item).getId());
            bitmap = cache.get(id);
            if (bitmap == null) {
                try (FileInputStream in = new FileInputStream(((ZangiMessage) item).getFilePath())) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    bitmap = null;
                }
                if (bitmap != null) {
                    cache.put(id, bitmap);
                }
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(placeholder);
        }
        if (callback != null) {
            callback.onImageLoaded(bitmap);
        }
    }
}
