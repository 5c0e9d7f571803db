package com.zalrebex.zangi.screens.sms.stickers.tabs;

/**
 * Kinds of tabs of the sticker panel.
 */
public enum TabType {
    EMOJI,
    RECENT,
    GIF,
    MARKET,
    SETTINGS,
    BUCKET
}
