package com.zalrebex.zangi.core.model.sticker;

/**
 * One sticker of a set: its name, where it sits on the sheet (start cell and cell counts), its
 * file, size and download URL.
 */
public class StickerItem {

    private String name;
    private int startX;
    private int startY;
    private int xCount;
    private int yCount;
    private StickerFile file;
    private int size;
    private String url;

    public StickerItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getXCount() {
        return xCount;
    }

    public void setXCount(int xCount) {
        this.xCount = xCount;
    }

    public int getYCount() {
        return yCount;
    }

    public void setYCount(int yCount) {
        this.yCount = yCount;
    }

    public StickerFile getFile() {
        return file;
    }

    public void setFile(StickerFile file) {
        this.file = file;
    }

    /** The path of the sticker's file, or null when it has no file. */
    public String getPath() {
        return file != null ? file.getPath() : null;
    }

    /** The index of the sticker's file, or 0 when it has no file. */
    public int getIndex() {
        return file != null ? file.getIndex() : 0;
    }

    /** The sticker's size in pixels. */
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
