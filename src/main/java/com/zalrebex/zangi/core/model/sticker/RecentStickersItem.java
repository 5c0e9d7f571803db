package com.zalrebex.zangi.core.model.sticker;

/**
 * A recently used sticker: its file name, how often and when it was last used. Stored as JSON.
 */
public class RecentStickersItem {

    private String fileName;
    private int count;
    private long lastUsedTime;

    public RecentStickersItem() {
    }

    public RecentStickersItem(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** When the sticker was last used, in milliseconds since the epoch. */
    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    @Override
    public String toString() {
        return fileName + ":" + count + ":" + lastUsedTime;
    }
}
