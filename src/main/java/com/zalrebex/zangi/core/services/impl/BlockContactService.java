/*
 * Keeps the block list in the blocked_numbers table of the storage service's database. Numbers are
 * matched exactly as stored, without normalizing them.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The block list: the numbers the user has blocked.
 */
public class BlockContactService {

    /** The block-list entry of the number, or null when it is not blocked. */
    public ZangiBlockNumber getBlockNumber(String number) {
        // String.valueOf makes a null number look up the text "null".
        try (Cursor cursor = storage().getReadableDatabase().rawQuery(
                "SELECT number FROM blocked_numbers WHERE number = ?", new String[]{String.valueOf(number)})) {
            return cursor.moveToFirst() ? new ZangiBlockNumber(cursor.getString(0)) : null;
        }
    }

    public void blockNumber(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        // With CONFLICT_IGNORE, an insert that breaks one of the table's constraints is dropped
        // without an error.
        storage().getWritableDatabase().insertWithOnConflict("blocked_numbers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void unblockNumber(String number) {
        storage().getWritableDatabase().delete("blocked_numbers", "number = ?", new String[]{number});
    }

    private static StorageService storage() {
        return ZangiEngine.getInstance().getStorageService();
    }

    public ZangiBlockNumber getBlockedContact(String number) {
        return getBlockNumber(number);
    }
}
