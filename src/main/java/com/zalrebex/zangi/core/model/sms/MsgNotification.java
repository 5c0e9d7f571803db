package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a message notification shows and where tapping it leads: the chat, the message, the
 * sender and the text. Passed in notification Intents as a Parcelable.
 */
public class MsgNotification implements Parcelable {

    private String chatId;
    private long conversationId;
    private long messageId;
    private String number;
    private String displayName;
    private String message;
    private boolean group;

    public MsgNotification() {
    }

    protected MsgNotification(Parcel in) {
        chatId = in.readString();
        conversationId = in.readLong();
        messageId = in.readLong();
        number = in.readString();
        displayName = in.readString();
        message = in.readString();
        group = in.readByte() != 0;
    }

    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chatId);
        dest.writeLong(conversationId);
        dest.writeLong(messageId);
        dest.writeString(number);
        dest.writeString(displayName);
        dest.writeString(message);
        dest.writeByte((byte) (group ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The jid of the chat the notification is about. */
    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /** The chat's jid; the same value as getChatId(). */
    public String getJid() {
        return chatId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    /** The sender's number. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The sender's name; the same value as getDisplayName(). */
    public String getName() {
        return displayName;
    }

    /**
     * The text, or for media one of "location message", "photo message", "video message",
     * "voice message" or "sticker".
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
