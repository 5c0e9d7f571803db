package com.zalrebex.zangi.screens.sms;

import android.support.v4.app.Fragment;

/**
 * The sticker panel of the chat screen. Its tab strip (StickerTabAdapter) starts with
 * baseTabCount fixed tabs: emoji, recent, GIF and settings.
 */
public class StickerPanelFragment extends Fragment {

    public static final int baseTabCount = 4;

    // TODO(stickers): the panel's tabs and pages
}
