package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite storage: messages, conversations, contacts and recent calls.
 */
public class StorageService extends SQLiteOpenHelper {

    public StorageService(Context context) {
        super(context, "bibi.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ConversationService.CREATE_TABLE);
        // TODO(chat)
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return ZangiEngine.getInstance().getConfigurationService().getBoolean(key, defaultValue);
    }

    /** The count of unread messages in all chats. */
    public int getUnreadCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(unread_count) FROM conversations", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public int getUnreadCount(String chatId) {
        return 0; // TODO(chat)
    }

    public List<String> getUnreadMessages(String chatId) {
        return new ArrayList<>(); // TODO(chat)
    }

    public ZangiNumber getZangiContactNumber(String number) {
        return null; // TODO(contact-info)
    }

    public ZangiNumber getZangiNumber(String number) {
        return getZangiContactNumber(number);
    }

    public com.zalrebex.zangi.core.model.contact.ZangiContact getContactByNumber(String number) {
        return ZangiEngine.getInstance().getContactService().getContactByNumber(number);
    }

    /** The count of media messages exchanged with the number. */
    public int getSharedMediaCount(String number) {
        return 0; // TODO(chat-media)
    }

    public List<ZangiNumber> getNumberEntries(String number, int limit, int offset) {
        return new ArrayList<>(); // TODO(contact-info)
    }

    public com.zalrebex.zangi.core.model.sms.ZangiMessage getMessageById(String id) {
        return null; // TODO(chat)
    }
}
