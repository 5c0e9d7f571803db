package com.zalrebex.zangi.core.model.recent;

/**
 * One call in the recent list: its kind, when it happened and how long it lasted.
 */
public class RecentItem {

    private RecentType type;
    private long date;
    private long duration;

    public RecentItem() {
    }

    public RecentItem(RecentType type, long date, long duration) {
        this.type = type;
        this.date = date;
        this.duration = duration;
    }

    public RecentType getType() {
        return type;
    }

    public void setType(RecentType type) {
        this.type = type;
    }

    /** Start of the call, in milliseconds since the epoch. */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** Length of the call; 0 for a call that never connected. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
