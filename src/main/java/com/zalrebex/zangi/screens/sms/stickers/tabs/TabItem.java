package com.zalrebex.zangi.screens.sms.stickers.tabs;

import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.screens.sms.stickers.base.PanelItem;

/**
 * A tab of the sticker panel: its kind and, for a BUCKET tab, its sticker pack.
 */
public class TabItem extends PanelItem {

    private final TabType type;
    private final StickerPack stickerPack;

    public TabItem(TabType type) {
        this(type, null);
    }

    public TabItem(TabType type, StickerPack stickerPack) {
        this.type = type;
        this.stickerPack = stickerPack;
    }

    public TabType getType() {
        return type;
    }

    /** The pack of a BUCKET tab; null for the other kinds. */
    public StickerPack getStickerPack() {
        return stickerPack;
    }
}
