package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

/**
 * The block list: the numbers the user has blocked.
 */
public class BlockContactService {

    /** The block-list entry of the number, or null when it is not blocked. */
    public ZangiBlockNumber getBlockNumber(String number) {
        try (android.database.Cursor cursor = storage().getReadableDatabase().rawQuery(
                "SELECT number FROM blocked_numbers WHERE number = ?", new String[]{String.valueOf(number)})) {
            return cursor.moveToFirst() ? new ZangiBlockNumber(cursor.getString(0)) : null;
        }
    }

    public void blockNumber(String number) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("number", number);
        storage().getWritableDatabase().insertWithOnConflict("blocked_numbers", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void unblockNumber(String number) {
        storage().getWritableDatabase().delete("blocked_numbers", "number = ?", new String[]{number});
    }

    private static StorageService storage() {
        return com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService();
    }

    public ZangiBlockNumber getBlockedContact(String number) {
        return getBlockNumber(number);
    }
}
