package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

/**
 * A presence update: who it is from, whether they are online and when they were last active.
 * Sent as a Serializable intent extra.
 */
public class InstantMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String from;
    private int status;
    private long lastActivity = -1L;

    public InstantMessage() {
    }

    public InstantMessage(String from, int status, long lastActivity) {
        this.from = from;
        this.status = status;
        this.lastActivity = lastActivity;
    }

    /** The sender's address. */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** 1 when the sender is online, 0 when offline. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Seconds since the sender was last active, or -1 when unknown. */
    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }
}
