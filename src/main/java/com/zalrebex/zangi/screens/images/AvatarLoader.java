package com.zalrebex.zangi.screens.images;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The letter avatars, drawn by the avatar screens' loader.
 */
public class AvatarLoader extends com.zalrebex.zangi.screens.avatar.AvatarLoader {

    public AvatarLoader(Context context, boolean round) {
        super(context, round);
    }

    public Bitmap createInitialsAvatar(String initials, Long id, int size) {
        return createLetterAvatar(initials, id, size);
    }
}
