package com.zalrebex.zangi.screens.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws letter avatars: the initials on a colour picked from the contact's id.
 */
public class AvatarLoader {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};
    private static final int SIZE = 96;

    private final Context context;
    private final boolean round;

    public AvatarLoader(Context context, boolean round) {
        this.context = context;
        this.round = round;
    }

    public Drawable getAvatar(String firstName, String lastName, long extId) {
        String initials = initial(firstName) + initial(lastName);
        return new BitmapDrawable(context.getResources(), createLetterAvatar(initials, extId, SIZE));
    }

    public Bitmap createLetterAvatar(String name, Long id, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLORS[(int) Math.abs((id != null ? id : 0L) % COLORS.length)]);
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        } else {
            canvas.drawRect(0, 0, size, size, paint);
        }
        String letters = name == null ? "" : name.trim();
        letters = letters.length() > 2 ? letters.substring(0, 2) : letters;
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        Rect bounds = new Rect();
        paint.getTextBounds(letters.toUpperCase(), 0, letters.length(), bounds);
        canvas.drawText(letters.toUpperCase(), (size - bounds.width()) / 2f - bounds.left, (size + bounds.height()) / 2f, paint);
        return bitmap;
    }

    private static String initial(String name) {
        return name == null || name.trim().isEmpty() ? "" : name.trim().substring(0, 1);
    }
}
