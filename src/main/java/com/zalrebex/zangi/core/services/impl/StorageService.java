/*
 * Manages the SQLite database "bibi.db" at version 1. onCreate creates the tables declared here
 * and those declared by ConversationService, MessageStorage and GroupStorage. Recent calls, unread
 * counts and contact numbers are read and written here with raw SQL. The other lookups go to the
 * engine's contact, message storage and configuration services. Each method takes a database
 * handle when it is called, and each cursor it opens is closed by try-with-resources.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite storage: messages, conversations, contacts and recent calls.
 */
public class StorageService extends SQLiteOpenHelper {

    public StorageService(Context context) {
        // With version 1 and an empty onUpgrade, a change to these CREATE statements reaches only
        // databases created after it, because onCreate runs just once per database file.
        super(context, "bibi.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unread-count queries read the conversations table, so ConversationService's
        // statement has to create it here.
        db.execSQL(ConversationService.CREATE_TABLE);
        db.execSQL(CREATE_RECENT_CALLS);
        db.execSQL(CREATE_CONTACTS);
        db.execSQL(CREATE_CONTACT_NUMBERS);
        db.execSQL(CREATE_BLOCKED_NUMBERS);
        db.execSQL(MessageStorage.CREATE_TABLE);
        db.execSQL(GroupStorage.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Recent calls: one row a call, with the RecentType name, start (ms) and duration (s).
    static final String CREATE_RECENT_CALLS = "CREATE TABLE IF NOT EXISTS recent_calls (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "number TEXT NOT NULL, name TEXT, type TEXT NOT NULL, date INTEGER NOT NULL, duration INTEGER NOT NULL)";

    /**
     * The type is stored by its enum name, and getRecentCalls turns it back with
     * RecentType.valueOf, so renaming a constant makes older rows fail to load.
     */
    public void addRecentCall(String number, String name, RecentType type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("type", type.name());
        values.put("date", date);
        values.put("duration", duration);
        getWritableDatabase().insert("recent_calls", null, values);
    }

    /** The recent calls grouped by number, the latest first; each group's calls the latest first. */
    public List<RecentContact> getRecentCalls() {
        // A LinkedHashMap keeps first-seen order, and the rows arrive newest first, so the groups
        // come out ordered by each number's latest call.
        Map<String, RecentContact> byNumber = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT number, name, type, date, duration FROM recent_calls ORDER BY date DESC, id DESC", null)) {
            while (cursor.moveToNext()) {
                // For rows (A, 30), (B, 20), (A, 10) the result is A with calls 30 and 10, then B
                // with call 20, and A's name and date come from its row at 30.
                RecentContact contact = byNumber.get(cursor.getString(0));
                if (contact == null) {
                    contact = new RecentContact();
                    contact.setNumber(cursor.getString(0));
                    contact.setName(cursor.getString(1));
                    contact.setDate(cursor.getLong(3));
                    byNumber.put(contact.getNumber(), contact);
                }
                // Every row adds one call to its group, including the row that created the group.
                contact.getCalls().add(new RecentItem(
                        RecentType.valueOf(cursor.getString(2)), cursor.getLong(3), cursor.getLong(4)));
            }
        }
        return new ArrayList<>(byNumber.values());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return ZangiEngine.getInstance().getConfigurationService().getBoolean(key, defaultValue);
    }

    /** The count of unread messages in all chats. */
    public int getUnreadCount() {
        // SUM without GROUP BY always returns exactly one row, even when there are no
        // conversations.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(unread_count) FROM conversations", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public int getUnreadCount(String chatId) {
        // An unknown jid finds no row, so the result is 0.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT unread_count FROM conversations WHERE jid = ?", new String[]{chatId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** The texts of the chat's unread messages, the newest first. */
    public List<String> getUnreadMessages(String chatId) {
        return ZangiEngine.getInstance().getMessageStorage().getUnreadTexts(chatId);
    }

    // Contacts: one row a contact, its numbers in contact_numbers; the block list in blocked_numbers.
    static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "ext_id INTEGER, name TEXT, first_name TEXT, last_name TEXT, pp_uri_suffix TEXT, zangi INTEGER NOT NULL)";
    static final String CREATE_CONTACT_NUMBERS = "CREATE TABLE IF NOT EXISTS contact_numbers (contact_id INTEGER NOT NULL, "
            + "number TEXT, full_number TEXT, label TEXT, zangi INTEGER NOT NULL, favorite INTEGER NOT NULL)";
    static final String CREATE_BLOCKED_NUMBERS = "CREATE TABLE IF NOT EXISTS blocked_numbers (number TEXT PRIMARY KEY)";

    public ZangiNumber getZangiContactNumber(String number) {
        // This takes the first match at offset 0, or null when no stored number matches.
        List<ZangiNumber> numbers = getNumberEntries(number, 1, 0);
        return numbers.isEmpty() ? null : numbers.get(0);
    }

    /**
     * This is the same lookup as getZangiContactNumber.
     */
    public ZangiNumber getZangiNumber(String number) {
        return getZangiContactNumber(number);
    }

    public ZangiContact getContactByNumber(String number) {
        return ZangiEngine.getInstance().getContactService().getContactByNumber(number);
    }

    /** The count of media messages exchanged with the number. */
    public int getSharedMediaCount(String number) {
        return ZangiEngine.getInstance().getMessageStorage().getFileMessageCount(number);
    }

    /** The stored contact numbers equal to the number, in its short or its full form. */
    public List<ZangiNumber> getNumberEntries(String number, int limit, int offset) {
        List<ZangiNumber> numbers = new ArrayList<>();
        // The same value is bound to both columns, so it matches either the short or the full
        // form. The inner JOIN leaves out numbers whose contact row is missing.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT n.number, n.full_number, n.label, n.zangi, n.favorite, c.ext_id "
                + "FROM contact_numbers n JOIN contacts c ON c.id = n.contact_id WHERE n.number = ? OR n.full_number = ? LIMIT ? OFFSET ?",
                new String[]{String.valueOf(number), String.valueOf(number), String.valueOf(limit), String.valueOf(offset)})) {
            while (cursor.moveToNext()) {
                numbers.add(readNumber(cursor));
            }
        }
        return numbers;
    }

    /** The number of a row whose first columns are number, full_number, label, zangi, favorite, ext_id. */
    static ZangiNumber readNumber(Cursor cursor) {
        // The column order has to match getNumberEntries' SELECT list, since columns are read by
        // index.
        ZangiNumber number = new ZangiNumber();
        number.setNumber(cursor.getString(0));
        number.setFullNumber(cursor.getString(1));
        number.setLabel(cursor.getString(2));
        // The flags are stored as integers, and any nonzero value reads as true.
        number.setZangi(cursor.getInt(3) != 0);
        number.setFavorite(cursor.getInt(4) != 0);
        // The isNull check keeps a contact without ext_id as null instead of turning it into a
        // number.
        number.setContactExtId(cursor.isNull(5) ? null : cursor.getLong(5));
        return number;
    }

    public ZangiMessage getMessageById(String id) {
        return ZangiEngine.getInstance().getMessageStorage().getMessage(id);
    }
}
