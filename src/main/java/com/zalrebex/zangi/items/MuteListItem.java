package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.mute.MuteInfo;

/**
 * A choice of the mute dialog: its label and the mute state it applies.
 */
public class MuteListItem {

    private final String title;
    private final MuteInfo.MuteState muteState;

    public MuteListItem(String title, MuteInfo.MuteState muteState) {
        this.title = title;
        this.muteState = muteState;
    }

    public String getTitle() {
        return title;
    }

    public MuteInfo.MuteState getMuteState() {
        return muteState;
    }

    /** The label, so the item can be shown by a plain list adapter. */
    @Override
    public String toString() {
        return title;
    }
}
