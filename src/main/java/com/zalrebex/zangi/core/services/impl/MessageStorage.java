/*
 * Stores chat messages in the messages table and rebuilds ZangiMessage objects from it. Every read
 * goes through query, which maps each row back onto a message, while addMessage and updateMessage
 * share values for the fields a message can change. Chat, direction and the unread flag are
 * written only on insert. markRead is the one place that clears unread, and getUnreadTexts reads
 * whatever unread rows remain.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.database.Cursor;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that storage holds (table "messages"), oldest first; an incoming message stays
 * unread until its chat is read.
 */
public class MessageStorage {

    /**
     * Flags such as incoming, unread and need_download hold 0 or 1, and query turns them back into
     * booleans by comparing with 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS messages ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "chat TEXT NOT NULL, "
            + "sender TEXT, "
            + "body TEXT, "
            + "incoming INTEGER DEFAULT 0, "
            + "status INTEGER DEFAULT 0, "
            + "unread INTEGER DEFAULT 0, "
            + "type INTEGER DEFAULT 0, "
            + "file TEXT, "
            + "duration INTEGER DEFAULT 0, "
            + "reply_id INTEGER DEFAULT 0, "
            + "need_download INTEGER DEFAULT 0)";

    private final StorageService storage;

    public MessageStorage(StorageService storage) {
        this.storage = storage;
    }

    /** The file messages whose file is still to be downloaded (incoming) or sent (outgoing, pending). */
    public List<ZangiMessage> getPendingFileMessages() {
        // A row is picked when it has a file and either still needs downloading, or is outgoing
        // with status STATUS_PENDING; the status is passed as an argument string.
        return query("file IS NOT NULL AND (need_download = 1 OR (incoming = 0 AND status = ?))",
                new String[]{String.valueOf(ZangiMessage.STATUS_PENDING)}, "_id", null);
    }

    /** The received messages that carry a file. */
    public List<ZangiMessage> getReceivedFileMessages() {
        return query("file IS NOT NULL AND incoming = 1", null, "_id", null);
    }

    /** The count of the chat's messages that carry a file. */
    public int getFileMessageCount(String chat) {
        return query("file IS NOT NULL AND chat = ?", new String[]{chat}, "_id", null).size();
    }

    /** Stores a new message (an incoming one as unread) and gives it its id. */
    public void addMessage(ZangiMessage message) {
        ContentValues values = values(message);
        values.put("chat", message.getChat());
        values.put("incoming", message.isIncoming() ? 1 : 0);
        // Only incoming messages start unread, so an outgoing message never shows up in
        // getUnreadTexts.
        values.put("unread", message.isIncoming() ? 1 : 0);
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // message's id.
        message.setId(storage.getWritableDatabase().insert("messages", null, values));
    }

    /** The stored message with this id, or null. */
    public ZangiMessage getMessage(String messageId) {
        List<ZangiMessage> found = query("_id = ?", new String[]{messageId}, "_id", null);
        return found.isEmpty() ? null : found.get(0);
    }

    public void updateMessage(ZangiMessage message) {
        // values leaves out chat, incoming and unread, so an update keeps those columns as stored
        // and changes only the other fields.
        storage.getWritableDatabase().update("messages", values(message), "_id = ?", new String[]{String.valueOf(message.getId())});
    }

    /** The chat's messages, oldest first, skipping offset and at most limit (all when limit < 0). */
    public List<ZangiMessage> getMessages(String chat, int offset, int limit) {
        // SQLite reads the limit string as "offset,count": offset 20 with limit 10 gives "20,10",
        // which is rows 21 to 30 by _id. A negative limit becomes Integer.MAX_VALUE, so every row
        // after the offset comes back.
        return query("chat = ?", new String[]{chat}, "_id", offset + "," + (limit < 0 ? Integer.MAX_VALUE : limit));
    }

    /** The chat's last message, or null. */
    public ZangiMessage getLastMessage(String chat) {
        // Sorting by _id descending with limit 1 takes the newest row, since AUTOINCREMENT ids
        // grow with each insert.
        List<ZangiMessage> found = query("chat = ?", new String[]{chat}, "_id DESC", "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts of the chat's unread messages (a picture's reads as a photo), the newest first. */
    public List<String> getUnreadTexts(String chat) {
        List<String> texts = new ArrayList<>();
        for (ZangiMessage message : query("chat = ? AND unread = 1", new String[]{chat}, "_id DESC", null)) {
            // An image message is shown as the send_image_message string rather than its body;
            // other types give their body as is.
            texts.add(message.getMessageType() == ZangiMessage.TYPE_IMAGE ? ZangiApplication.getContext().getString(R.string.send_image_message) : message.getMsg());
        }
        return texts;
    }

    public void markRead(String chat) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // Clears unread on every message of the chat in one update; outgoing rows already hold 0.
        storage.getWritableDatabase().update("messages", values, "chat = ?", new String[]{chat});
    }

    public void deleteMessage(ZangiMessage message) {
        storage.getWritableDatabase().delete("messages", "_id = ?", new String[]{String.valueOf(message.getId())});
    }

    public void deleteMessages(String chat) {
        storage.getWritableDatabase().delete("messages", "chat = ?", new String[]{chat});
    }

    private static ContentValues values(ZangiMessage message) {
        ContentValues values = new ContentValues();
        values.put("sender", message.getFrom());
        values.put("body", message.getMsg());
        values.put("status", message.getStatus());
        values.put("type", message.getMessageType());
        values.put("file", message.getFilePath());
        values.put("duration", message.getDuration());
        values.put("reply_id", message.getReplyId());
        values.put("need_download", message.isNeedToDownload() ? 1 : 0);
        return values;
    }

    private List<ZangiMessage> query(String selection, String[] args, String order, String limit) {
        List<ZangiMessage> messages = new ArrayList<>();
        // Try-with-resources closes the cursor even when a column lookup throws. A selection with
        // no matches gives an empty list, never null.
        try (Cursor cursor = storage.getReadableDatabase().query("messages", null, selection, args, null, null, order, limit)) {
            while (cursor.moveToNext()) {
                ZangiMessage message = new ZangiMessage(cursor.getString(cursor.getColumnIndexOrThrow("chat")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sender")),
                        cursor.getString(cursor.getColumnIndexOrThrow("body")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("incoming")) != 0);
                // The id, status, type, file, duration, reply and download flag are set after
                // construction, since the constructor takes only chat, sender, body and direction.
                message.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                message.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                message.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                message.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("file")));
                message.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
                message.setReplyId(cursor.getLong(cursor.getColumnIndexOrThrow("reply_id")));
                message.setNeedToDownload(cursor.getInt(cursor.getColumnIndexOrThrow("need_download")) != 0);
                messages.add(message);
            }
        }
        return messages;
    }
}
