package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * One sheet of a sticker pack: the stickers cut from one image.
 */
public class StickerSet {

    private List<StickerItem> items = new ArrayList<>();

    public StickerSet() {
    }

    public List<StickerItem> getItems() {
        return items;
    }

    public void setItems(List<StickerItem> items) {
        this.items = items;
    }
}
