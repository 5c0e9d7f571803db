package com.zalrebex.zangi.core.model.sticker;

/**
 * A sticker image file and its index in the pack.
 */
public class StickerFile {

    private String path;
    private int index;

    public StickerFile() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
