package com.zalrebex.zangi.core.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class NativeContactUtils {

    /**
     * The id of the phone's contact that has this number, or -1 when there is none (or the
     * contacts cannot be read).
     */
    public static long getContactId(ContentResolver resolver, String phone) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (SecurityException e) {
            Logger.w("NativeContactUtils", "no contacts permission: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
