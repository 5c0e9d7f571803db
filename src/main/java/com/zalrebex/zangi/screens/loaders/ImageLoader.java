package com.zalrebex.zangi.screens.loaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrebex.zangi.callbacks.ImageLoadCallback;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.FileInputStream;
import java.io.IOException;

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
        Bitmap bitmap = null;
        if (item instanceof ZangiMessage && ((ZangiMessage) item).getFilePath() != null) {
            try (FileInputStream in = new FileInputStream(((ZangiMessage) item).getFilePath())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                bitmap = null;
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
