package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ConversationInfo;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations that storage holds (table "conversations"), reached as the engine's
 * getMessagingService(). Pinned conversations come first, then the newest.
 */
public class ConversationService {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS conversations ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "jid TEXT UNIQUE, "
            + "number TEXT, "
            + "title TEXT, "
            + "is_group INTEGER DEFAULT 0, "
            + "pinned INTEGER DEFAULT 0, "
            + "hidden INTEGER DEFAULT 0, "
            + "unread_count INTEGER DEFAULT 0)";

    private static final String ORDER = "pinned DESC, _id DESC";

    private final StorageService storage;

    public ConversationService(StorageService storage) {
        this.storage = storage;
    }

    private SQLiteDatabase db() {
        return storage.getWritableDatabase();
    }

    public List<SmsConversation> getAllConversations() {
        return query(null, null);
    }

    public SmsConversation getConversationByJid(String jid) {
        List<SmsConversation> found = query("jid = ?", new String[]{jid});
        return found.isEmpty() ? null : found.get(0);
    }

    public SmsConversation getConversation(String jid) {
        return getConversationByJid(jid);
    }

    public SmsConversation getConversationById(long id) {
        List<SmsConversation> found = query("_id = ?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    public void setPinned(SmsConversation conversation, boolean pinned) {
        ContentValues values = new ContentValues();
        values.put("pinned", pinned ? 1 : 0);
        db().update("conversations", values, "jid = ?", new String[]{conversation.getJid()});
        conversation.setPinned(pinned);
    }

    public void deleteConversation(SmsConversation conversation) {
        db().delete("conversations", "jid = ?", new String[]{conversation.getJid()});
    }

    public void deleteAllConversations() {
        db().delete("conversations", null, null);
    }

    public void deleteAllGroupConversations() {
        db().delete("conversations", "is_group = ?", new String[]{"1"});
    }

    public void markRead(String jid) {
        ContentValues values = new ContentValues();
        values.put("unread_count", 0);
        db().update("conversations", values, "jid = ?", new String[]{jid});
    }

    /** Tells the lists to redraw the avatar of the chat with that number. */
    public void refreshAvatar(String number) {
        // TODO(chats)
    }

    public void muteConversation(SmsConversation conversation, com.zalrebex.zangi.core.model.mute.MuteInfo.MuteState muteState) {
        // TODO(chats)
    }

    public void unmuteConversation(SmsConversation conversation) {
        // TODO(chats)
    }

    private List<SmsConversation> query(String selection, String[] args) {
        List<SmsConversation> conversations = new ArrayList<>();
        try (Cursor cursor = db().query("conversations", null, selection, args, null, null, ORDER)) {
            while (cursor.moveToNext()) {
                SmsConversation conversation = new SmsConversation();
                conversation.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                conversation.setJid(cursor.getString(cursor.getColumnIndexOrThrow("jid")));
                conversation.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                conversation.setConversationName(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                conversation.setGroup(cursor.getInt(cursor.getColumnIndexOrThrow("is_group")) != 0);
                if (conversation.isGroup()) {
                    conversation.setGroupInfo(new ConversationInfo(conversation.getConversationName()));
                }
                conversation.setPinned(cursor.getInt(cursor.getColumnIndexOrThrow("pinned")) != 0);
                conversation.setHidden(cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) != 0);
                conversation.setUnreadCount(cursor.getInt(cursor.getColumnIndexOrThrow("unread_count")));
                conversations.add(conversation);
            }
        }
        return conversations;
    }
}
