package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.helpers.MessageItem;

import java.io.Serializable;

/**
 * A chat message: its id, the chat it belongs to, its sender and text, its direction and whether
 * its attachment still has to be downloaded. Passed in Intents and Bundles as a Serializable.
 */
public class ZangiMessage implements Serializable, MessageItem {

    private static final long serialVersionUID = 1L;

    private long id;
    private String chat;
    private String from;
    private String msg;
    private boolean incoming;
    private boolean needToDownload;
    private int status;
    private int messageType;
    private String filePath;
    private long duration;
    private long replyId;

    /** Delivery states of an outgoing message: handed to the core, sent to the server, delivered. */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_DELIVERED = 2;

    /** What the message carries: its text, a voice take or an image (its file), or a sticker (its name as the text, e.g. "2051_1"). */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_VOICE = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_STICKER = 3;

    public ZangiMessage() {
    }

    public ZangiMessage(String chat, String from, String msg, boolean incoming) {
        this.chat = chat;
        this.from = from;
        this.msg = msg;
        this.incoming = incoming;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The jid of the chat the message belongs to. */
    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    /** The sender's address. */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The message text. */
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    /** True while the message's file still has to be downloaded. */
    public boolean isNeedToDownload() {
        return needToDownload;
    }

    public void setNeedToDownload(boolean needToDownload) {
        this.needToDownload = needToDownload;
    }

    /** STATUS_PENDING, STATUS_SENT or STATUS_DELIVERED. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** TYPE_TEXT, TYPE_VOICE, TYPE_IMAGE or TYPE_STICKER. */
    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /** The attachment's file, under the chat's folder; null for a text. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** A voice message's length in seconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The id of the message this one replies to; 0 when it replies to none. */
    public long getReplyId() {
        return replyId;
    }

    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    @Override
    public Type getType() {
        return Type.ZANGI_MESSAGE;
    }
}
