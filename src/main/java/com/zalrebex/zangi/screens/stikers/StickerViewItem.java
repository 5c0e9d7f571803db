package com.zalrebex.zangi.screens.stikers;

/**
 * One sticker as a preview row shows it: its file path, name, index in the pack, size and URL.
 */
public class StickerViewItem {

    private String path;
    private String name;
    private int index;
    private int size;
    private String url;

    public StickerViewItem() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
