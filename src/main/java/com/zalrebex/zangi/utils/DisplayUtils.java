package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;

/**
 * Screen sizes, dp conversion, bitmaps from drawables and numbers as people read them.
 */
public class DisplayUtils {

    private static DisplayMetrics metrics() {
        Context context = ZangiApplication.getContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * metrics().density);
    }

    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    /** Width and height in pixels of the whole display, system bars included. */
    public static int[] getRealScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    /** Width and height in pixels of the part of the display that the app can use. */
    public static int[] getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return new int[]{size.x, size.y};
    }

    public static int getScreenWidth(Activity activity) {
        return getScreenSize(activity)[0];
    }

    /** The drawable drawn at its own size (at least 1 x 1 pixel). */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        return ZangiUtils.getCroppedBitmap(bitmap);
    }

    /**
     * A number as people write it: "37491123456" gives "+374 91 123456". A user name, or a number
     * that cannot be read as a phone number, is given back as it is.
     */
    public static String getDisplayNumber(String number) {
        if (number == null || !PhoneNumberUtils.isPhoneNumber(number)) {
            return number;
        }
        String canonical = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getCountryCode(), false);
        if (canonical == null) {
            return number;
        }
        String formatted = android.telephony.PhoneNumberUtils.formatNumber("+" + canonical, PhoneNumberUtils.getCountryCode());
        return formatted != null ? formatted : "+" + canonical;
    }

    public static String formatNumber(String number) {
        return getDisplayNumber(number);
    }

    /** The canonical form of number (see PhoneNumberUtils.normalizeNumber), keeping invalid ones. */
    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getCountryCode(), true);
    }

    /**
     * The label of a phone number: a type number as stored by the phone's contacts ("2") gives
     * its name ("Mobile"), any other text is shown as it is, null gives "".
     */
    public static CharSequence formatLabel(String label, Context context) {
        if (TextUtils.isEmpty(label)) {
            return "";
        }
        if (TextUtils.isDigitsOnly(label)) {
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), Integer.parseInt(label), "");
        }
        return label;
    }

    /** Milliseconds rounded to whole seconds: 1499 gives 1, 1500 gives 2. */
    public static int millisToSeconds(long millis) {
        return (int) Math.round(millis / 1000.0);
    }
}
