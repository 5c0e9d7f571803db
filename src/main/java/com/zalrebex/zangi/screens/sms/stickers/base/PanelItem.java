package com.zalrebex.zangi.screens.sms.stickers.base;

/**
 * An entry of the sticker panel's tab strip.
 */
public abstract class PanelItem {
}
