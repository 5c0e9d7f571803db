package com.zalrebex.zangi.screens.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The memory caches of message images and of avatars. An instance also loads images into image
 * views off the main thread (see loadImage).
 */
public class ImageLoader {

    public ImageLoader() {
    }

    public ImageLoader(Context context, boolean flag) {
    }

    /**
     * Shows placeholderRes (when not 0) in the view, then the bitmap that loadBitmap makes of data,
     * made on a worker thread. A null bitmap leaves the placeholder; a view that was given other
     * data in between is left alone.
     */
    public void loadImage(final Object data, final ImageView imageView, int placeholderRes) {
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        imageView.setTag(data);
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(data);
                ZangiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && imageView.getTag() == data) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** The bitmap of the data, on a worker thread: decodeBitmap's by default. */
    protected Bitmap loadBitmap(Object data) {
        return decodeBitmap(data);
    }

    /** The bitmap of the data, a file path: null when it cannot be read. */
    protected Bitmap decodeBitmap(Object data) {
        return data instanceof String ? BitmapFactory.decodeFile((String) data) : null;
    }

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
