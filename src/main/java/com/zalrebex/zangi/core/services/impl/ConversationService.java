package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.Mute;
import com.zalrebex.zangi.core.model.mute.MuteInfo;
import com.zalrebex.zangi.core.model.sms.ConversationInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

import java.io.File;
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
 * is neither open nor muted, shown in a message notification.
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
            + "unread_count INTEGER DEFAULT 0, "
            + "mute_state TEXT DEFAULT 'NOT_MUTED', "
            + "mute_until INTEGER DEFAULT 0, "
            + "draft TEXT)";

    /** Pinned first, then by the newest message. */
    private static final String ORDER = "pinned DESC, (SELECT MAX(m._id) FROM messages m WHERE m.chat = conversations.jid) DESC, _id DESC";

    private final StorageService storage;
    private final MessageStorage messages;
    private final GroupStorage groups;

    public ConversationService(StorageService storage) {
        this.storage = storage;
        this.messages = new MessageStorage(storage);
        this.groups = new GroupStorage(storage);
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

    /** Deletes the chat and its messages. */
    public void deleteConversation(SmsConversation conversation) {
        deleteChat(conversation.getJid());
    }

    public void deleteAllConversations() {
        for (SmsConversation conversation : getAllConversations()) {
            deleteChat(conversation.getJid());
        }
    }

    public void deleteAllGroupConversations() {
        for (SmsConversation conversation : query("is_group = ?", new String[]{"1"})) {
            deleteChat(conversation.getJid());
        }
    }

    public void markRead(String jid) {
        ContentValues values = new ContentValues();
        values.put("unread_count", 0);
        db().update("conversations", values, "jid = ?", new String[]{jid});
        messages.markRead(jid);
    }

    /** Tells the lists to redraw the avatar of the chat with that number. */
    public void refreshAvatar(String number) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR")
                .putExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER", number));
    }

    /**
     * Mutes the chat: its incoming messages show no notification until the mute ends (a timed
     * state ends that long from now; MUTED_FOREVER does not end).
     */
    public void muteConversation(SmsConversation conversation, MuteInfo.MuteState muteState) {
        long minutes;
        switch (muteState) {
            case MUTED_15_MIN:
                minutes = 15;
                break;
            case MUTED_60_MIN:
                minutes = 60;
                break;
            case MUTED_8_HRS:
                minutes = 8 * 60;
                break;
            case MUTED_24_HRS:
                minutes = 24 * 60;
                break;
            default:
                minutes = 0;
                break;
        }
        storeMute(conversation.getJid(), muteState, minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60 * 1000);
    }

    public void unmuteConversation(SmsConversation conversation) {
        storeMute(conversation.getJid(), MuteInfo.MuteState.NOT_MUTED, 0);
    }

    /** The chat's mute state and its end; a timed mute that has ended reads as NOT_MUTED. */
    public MuteInfo getMuteInfo(String jid) {
        try (Cursor cursor = db().rawQuery("SELECT mute_state, mute_until FROM conversations WHERE jid = ?", new String[]{jid})) {
            if (!cursor.moveToFirst()) {
                return new MuteInfo();
            }
            long until = cursor.getLong(1);
            if (until != 0 && until <= System.currentTimeMillis()) {
                return new MuteInfo();
            }
            return new MuteInfo(MuteInfo.MuteState.valueOf(cursor.getString(0)), until);
        }
    }

    private void storeMute(String jid, MuteInfo.MuteState muteState, long until) {
        ContentValues values = new ContentValues();
        values.put("mute_state", muteState.name());
        values.put("mute_until", until);
        db().update("conversations", values, "jid = ?", new String[]{jid});
        SmsConversation conversation = getConversationByJid(jid);
        Mute.MuteType type = muteState == MuteInfo.MuteState.NOT_MUTED ? Mute.MuteType.NOT_MUTED
                : muteState == MuteInfo.MuteState.MUTED_FOREVER ? Mute.MuteType.MUTED_FOREVER : Mute.MuteType.MUTED;
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.MUTE_CHANGED")
                .putExtra("com.bibimessenger.bibi.MUTE_CHANGED_CONVID", conversation != null ? conversation.getId() : 0)
                .putExtra("com.bibimessenger.bibi.MUTE_CHANGED_TYPE", type)
                .putExtra("com.bibimessenger.bibi.MUTE_CHANGED_TILL_WHEN", until));
    }

    // Messaging (MessageService, and the message manager's calls).

    /** Sends a text: stored, shown in the chat and the lists, and handed to the core. */
    public void sendTextMessage(String jid, String text, boolean group, String mentionDetails, ZangiMessage replyTo) {
        ZangiMessage message = buildMessage(jid, text, false, null, replyTo);
        store(message, group);
        sendMessage(message);
    }

    /** Stores an outgoing message in its chat (created when new) and tells the chat and the lists. */
    private void store(ZangiMessage message, boolean group) {
        addConversation(message.getChat(), group);
        messages.addMessage(message);
        broadcast("com.bibimessenger.bibi.XMPP_MESSAGES_SEND", message.getChat());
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
     * badges told, and a notification shown unless the chat is open, which reads it at once, or
     * muted.
     */
    public void onMessageReceived(String from, String body) {
        onMessageReceived(from, from, body);
    }

    /** The same; in a group chat "from" is the group and "sender" the member who wrote. */
    public void onMessageReceived(String from, String sender, String body) {
        receive(new ZangiMessage(from, sender, body, true), body);
    }

    /**
     * A picture from the core, which names its file on the server: received as a message is, its
     * notification reading as a photo message, then its file fetched into the chat's folder.
     */
    public void onImageReceived(String from, String fileName) {
        ZangiMessage message = new ZangiMessage(from, from, fileName, true);
        message.setMessageType(ZangiMessage.TYPE_IMAGE);
        message.setFilePath(new File(DataStorageActivity.conversationFolder(ZangiApplication.getContext().getCacheDir(), from), fileName).getPath());
        message.setNeedToDownload(true);
        receive(message, "photo message");
        ZangiEngine.getInstance().getTransferService().retryDownload(message);
    }

    /** Stores the received message and tells of it; the notification shows the text. */
    private void receive(ZangiMessage message, String text) {
        String from = message.getChat();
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
        if (getMuteInfo(from).getMuteState() != MuteInfo.MuteState.NOT_MUTED) {
            return;
        }
        SmsConversation conversation = getConversationByJid(from);
        MsgNotification notification = new MsgNotification();
        notification.setChatId(from);
        notification.setConversationId(conversation.getId());
        notification.setMessageId(message.getId());
        notification.setNumber(conversation.getNumber());
        notification.setDisplayName(conversation.getConversationName());
        notification.setMessage(text);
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
    public ZangiMessage buildMessage(String jid, String body, boolean wrap, Map<String, Integer> mentionDetails, ZangiMessage replyTo) {
        ZangiMessage message = createMessage(jid, true, body);
        if (replyTo != null) {
            message.setReplyId(replyTo.getId());
        }
        return message;
    }

    /**
     * Sends a voice take or an image like a text: its file moved into the chat's folder, then
     * stored and shown; once the file is uploaded, the message is handed to the core (with the
     * file's name as its text).
     */
    public ZangiMessage sendFileMessage(String jid, String path, int type, long duration) {
        File file = new File(DataStorageActivity.conversationFolder(ZangiApplication.getContext().getCacheDir(), jid), new File(path).getName());
        file.getParentFile().mkdirs();
        new File(path).renameTo(file);
        ZangiMessage message = createMessage(jid, true, file.getName());
        message.setMessageType(type);
        message.setFilePath(file.getAbsolutePath());
        message.setDuration(duration);
        store(message, jid.startsWith("gid"));
        ZangiEngine.getInstance().getTransferService().retryUpload(message);
        return message;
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
        broadcast("com.bibimessenger.bibi.ScreenTabSms.badge", jid);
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
            forgetImage(message);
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
        forgetImages(jid);
        messages.deleteMessages(jid);
        groups.deleteMembers(jid);
        db().delete("conversations", "jid = ?", new String[]{jid});
    }

    /** Has the message's picture dropped from the image cache (MainZangiActivity's receiver), as the message or its file goes. */
    public void forgetImage(ZangiMessage message) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.REMOVE_FROM_CACHE_RECEIVER")
                .putExtra("msgId", String.valueOf(message.getId())));
    }

    /** The same for each message of the chat that has a file. */
    public void forgetImages(String jid) {
        for (ZangiMessage message : messages.getMessages(jid, 0, -1)) {
            if (message.getFilePath() != null) {
                forgetImage(message);
            }
        }
    }

    @Override
    public void removeChat(String jid) {
        deleteChat(jid);
    }

    @Override
    public void showNotification(NotificationHelper.NotificationType type, int id, String statusMessage) {
        ((NotificationEngine) ZangiEngine.getInstance()).notify(id, R.drawable.zangi_icon, statusMessage);
    }

    @Override
    public void setDraftText(SmsConversation conversation, String text) {
        ContentValues values = new ContentValues();
        values.put("draft", text);
        db().update("conversations", values, "jid = ?", new String[]{conversation.getJid()});
    }

    /** Keeps the text typed but not sent as the chat's draft, then hands it to the callback. */
    @Override
    public void saveIncompleteText(SmsConversation conversation, CharSequence text, Function1<? super String, Unit> callback) {
        setDraftText(conversation, text.toString());
        if (callback != null) {
            callback.invoke(text.toString());
        }
    }

    /** Mutes the chat for good, or unmutes it. */
    @Override
    public void setMuted(String jid, boolean muted) {
        storeMute(jid, muted ? MuteInfo.MuteState.MUTED_FOREVER : MuteInfo.MuteState.NOT_MUTED, 0);
    }

    /** Hides the chat from the lists. */
    @Override
    public void setArchived(String jid) {
        ContentValues values = new ContentValues();
        values.put("hidden", 1);
        db().update("conversations", values, "jid = ?", new String[]{jid});
    }

    @Override
    public void sendInstantMessage(InstantMessage message) {
        // A presence heard for a number: the screens showing it update its status.
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.INST_MESSAGES_RECEIVED")
                .putExtra("com.bibimessenger.bibi.INST_MESSAGE_OBJECT", message));
    }

    /** Sends a message of the type (ZangiMessage.TYPE_STICKER: the body is the sticker's name) as a text is sent. */
    @Override
    public void sendMessageWithType(String jid, String body, String clientKey, int typeMessage) {
        ZangiMessage message = createMessage(jid, true, body);
        message.setMessageType(typeMessage);
        store(message, jid.startsWith("gid"));
        sendMessage(message);
    }

    /** Adds the members to the group chat (stored when new) and hands them to the core. */
    @Override
    public void addParticipants(String jid, List<GroupMember> participants) {
        addConversation(jid, true);
        groups.addMembers(jid, participants);
        List<String> numbers = new ArrayList<>();
        for (GroupMember member : participants) {
            numbers.add(member.getPhone());
        }
        ZangiWrapper.addGroupMembers(jid, numbers);
        broadcast("com.bibimessenger.bibi.GROUP_CHAT_UPDATED", jid);
    }

    /** The core's news of a group that the user is in: stored with its title and members. */
    public void onGroupReceived(String jid, String title, List<String> numbers) {
        addConversation(jid, true);
        ContentValues values = new ContentValues();
        values.put("title", title);
        db().update("conversations", values, "jid = ?", new String[]{jid});
        List<GroupMember> members = new ArrayList<>();
        for (String number : numbers) {
            ZangiContact contact = ZangiEngine.getInstance().getContactService().getContactByNumber(number);
            members.add(new GroupMember(number, contact != null && contact.getName() != null ? contact.getName() : number, "", false, false));
        }
        groups.addMembers(jid, members);
        broadcast("com.bibimessenger.bibi.GROUP_CHAT_UPDATED", jid);
    }

    /** The group's members, in the order they joined. */
    public List<GroupMember> getGroupMembers(String jid) {
        return groups.getMembers(jid);
    }

    /** Makes the member an admin of the group, or no longer one; the core tells the group. */
    public void setGroupAdmin(String jid, String number, boolean admin) {
        groups.setAdmin(jid, number, admin);
        ZangiWrapper.setGroupAdmin(jid, number, admin);
    }

    @Override
    public void openMessageAttachment(ZangiMessage message, String fileName, Context context) {
        File file = new File(DataStorageActivity.conversationFolder(context.getCacheDir(), message.getChat()), fileName);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
                conversation.setLastMessage(messages.getLastMessage(conversation.getJid()));
                conversations.add(conversation);
            }
        }
        return conversations;
    }
}
