package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.sms.ConversationInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The conversations that storage holds (table "conversations"), reached as the engine's
 * getMessagingService(). Pinned conversations come first, then the newest.
 * It is also the messaging service (MessageService; the engine's message manager and messenger
 * service): a message sent is stored and handed to the native core, then marked sent and delivered
 * on the core's acknowledgements; a message from the core is stored as unread and, while its chat
 * is not open, shown in a message notification.
 */
public class ConversationService implements MessageService {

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
    private final MessageStorage messages;

    public ConversationService(StorageService storage) {
        this.storage = storage;
        this.messages = new MessageStorage(storage);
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
        messages.markRead(jid);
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

    // Messaging (MessageService, and the message manager's calls).

    /** Sends a text: stored, shown in the chat and the lists, and handed to the core. */
    public void sendTextMessage(String jid, String text, boolean group, String mentionDetails, ZangiMessage replyTo) {
        ZangiMessage message = createMessage(jid, true, text);
        addConversation(jid, group);
        messages.addMessage(message);
        broadcast("com.bibimessenger.bibi.XMPP_MESSAGES_SEND", jid);
        sendMessage(message);
    }

    @Override
    public void sendTextMessage(String jid, String body, String mentionDetails) {
        sendTextMessage(jid, body, jid.startsWith("gid"), mentionDetails, null);
    }

    /** Hands a stored message to the core, which acknowledges it later. */
    @Override
    public void sendMessage(ZangiMessage message) {
        ZangiWrapper.sendMessage(String.valueOf(message.getId()), message.getChat(), message.getMsg());
    }

    @Override
    public void resendMessage(ZangiMessage message) {
        message.setStatus(ZangiMessage.STATUS_PENDING);
        updateMessage(message);
        sendMessage(message);
    }

    /** Tells the other side whether the user is typing in the chat. */
    public void setConversationState(String jid, boolean composing) {
        setTyping(composing, jid);
    }

    @Override
    public void setTyping(boolean active, String jid) {
        ZangiWrapper.sendChatState(jid, active);
    }

    /** The core's acknowledgement: the server has the message. */
    public void onMessageSent(String messageId) {
        markMessageSent(messages.getMessage(messageId));
    }

    /** The core's acknowledgement: the other side has the message. */
    public void onMessageDelivered(String messageId) {
        markMessageDelivered(messages.getMessage(messageId));
    }

    /**
     * A message from the core: stored as unread in its chat (created when new), the lists and
     * badges told, and a notification shown unless the chat is open, which reads it at once.
     */
    public void onMessageReceived(String from, String body) {
        ZangiMessage message = createMessage(from, false, body);
        addConversation(from, from.startsWith("gid"));
        messages.addMessage(message);
        db().execSQL("UPDATE conversations SET unread_count = unread_count + 1 WHERE jid = ?", new Object[]{from});
        broadcast("com.bibimessenger.bibi.XMPP_MESSAGES_RECEIVED", from);
        SmsConversation current = getCurrentConversation();
        if (current != null && from.equals(current.getJid())) {
            markChatRead(from);
            return;
        }
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenTabSms.badge"));
        SmsConversation conversation = getConversationByJid(from);
        MsgNotification notification = new MsgNotification();
        notification.setChatId(from);
        notification.setConversationId(conversation.getId());
        notification.setMessageId(message.getId());
        notification.setNumber(conversation.getNumber());
        notification.setDisplayName(conversation.getConversationName());
        notification.setMessage(body);
        notification.setGroup(conversation.isGroup());
        ((NotificationEngine) ZangiEngine.getInstance()).showMessageNotification(R.drawable.notifications_message_button, notification);
    }

    @Override
    public void markMessageSent(ZangiMessage message) {
        message.setStatus(ZangiMessage.STATUS_SENT);
        updateMessage(message);
    }

    @Override
    public void markMessageDelivered(ZangiMessage message) {
        message.setStatus(ZangiMessage.STATUS_DELIVERED);
        updateMessage(message);
    }

    /**
     * Stores the message's state and tells the screens to redraw it. A file downloaded for no
     * message (a sticker pack's banner) comes with none.
     */
    @Override
    public void markMessage(boolean isOutgoing, ZangiMessage message) {
        if (message != null) {
            updateMessage(message);
        }
    }

    /** The same service marks delivery states. */
    public ConversationService getDeliveryMarker() {
        return this;
    }

    @Override
    public void updateMessage(ZangiMessage message) {
        messages.updateMessage(message);
        broadcast("com.bibimessenger.bibi.XMPP_MESSAGES_UPDATE", message.getChat());
    }

    @Override
    public ZangiMessage createMessage(String jid, boolean outgoing, String body) {
        return new ZangiMessage(jid, outgoing ? PhoneNumberUtils.getCurrentNumber("") : jid, body, !outgoing);
    }

    @Override
    public ZangiMessage buildMessage(String jid, String body, boolean wrap, Map<String, Integer> mentionDetails, ZangiMessage zangiMessage) {
        return createMessage(jid, true, body); // TODO(chat-media)
    }

    @Override
    public boolean hasChat(String jid) {
        return getConversationByJid(jid) != null;
    }

    @Override
    public SmsConversation getChat(String jid) {
        return getConversationByJid(jid);
    }

    @Override
    public ZangiMessage getLastMessage(String jid) {
        return messages.getLastMessage(jid);
    }

    /** The chat's messages, oldest first; a negative limit means all. */
    @Override
    public List<ZangiMessage> getMessages(String jid, int offset, int limit, Long time) {
        return messages.getMessages(jid, offset, limit);
    }

    @Override
    public int getUnreadCount(String jid) {
        return storage.getUnreadCount(jid);
    }

    /** The chat is shown: it is read. */
    @Override
    public void openChat(SmsConversation conversation) {
        markChatRead(conversation.getJid());
    }

    /** Marks the chat read, takes its notification away and updates the badges. */
    @Override
    public void markChatRead(String jid) {
        markRead(jid);
        ((NotificationEngine) ZangiEngine.getInstance()).hideNotification(jid);
        updateUnreadCount(storage.getUnreadCount());
    }

    @Override
    public void updateUnreadCount(int count) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenTabSms.badge"));
    }

    /** The chat that the chat screen shows now, or null. */
    @Override
    public SmsConversation getCurrentConversation() {
        WeakReference<ConversationFragment> ref = ActiveScreen.INSTANCE.getConversationRef();
        ConversationFragment fragment = ref == null ? null : ref.get();
        return fragment != null && fragment.isResumed() ? fragment.getConversation() : null;
    }

    @Override
    public void deleteMessage(ZangiMessage message) {
        if (message != null) {
            messages.deleteMessage(message);
            broadcast("com.bibimessenger.bibi.XMPP_MESSAGES_UPDATE", message.getChat());
        }
    }

    @Override
    public void removeMessage(ZangiMessage message) {
        deleteMessage(message);
    }

    @Override
    public void clearHistory(String jid) {
        messages.deleteMessages(jid);
        markRead(jid);
    }

    @Override
    public void deleteChat(String jid) {
        messages.deleteMessages(jid);
        db().delete("conversations", "jid = ?", new String[]{jid});
    }

    @Override
    public void removeChat(String jid) {
        deleteChat(jid);
    }

    @Override
    public void showNotification(NotificationHelper.NotificationType notifications, int _id, String statusMessage) {
        ((NotificationEngine) ZangiEngine.getInstance()).notify(_id, R.drawable.zangi_icon, statusMessage);
    }

    @Override
    public void setDraftText(SmsConversation conversation, String text) {
        // TODO(chats)
    }

    @Override
    public void saveIncompleteText(SmsConversation conversation, CharSequence s, Function1<? super String, Unit> callback) {
        // TODO(chats)
    }

    @Override
    public void setMuted(String jid, boolean muted) {
        // TODO(chats)
    }

    @Override
    public void setArchived(String jid) {
        // TODO(chats)
    }

    @Override
    public void sendInstantMessage(InstantMessage conversation) {
        // TODO(contact-info)
    }

    @Override
    public void sendMessageWithType(String jid, String body, String clientKey, int typeMessage) {
        // TODO(stickers)
    }

    @Override
    public void addParticipants(String jid, List<GroupMember> participants) {
        // TODO(group)
    }

    @Override
    public void openMessageAttachment(ZangiMessage message, String fileName, Context context) {
        // TODO(chat-media)
    }

    /** Stores the chat of the jid (its number) unless it is stored already. */
    private void addConversation(String jid, boolean group) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("number", jid);
        values.put("is_group", group ? 1 : 0);
        db().insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static void broadcast(String action, String jid) {
        ZangiApplication.getContext().sendBroadcast(new Intent(action).putExtra("com.bibimessenger.bibi.c_jid", jid));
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
