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

    /** Delivery states of an outgoing message: handed to the core, sent to the server, delivered. */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_DELIVERED = 2;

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

    @Override
    public Type getType() {
        return Type.ZANGI_MESSAGE;
    }
}
