package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.mute.MuteInfo;

/**
 * The mute states of conversations, reached as the engine's getMuteService().
 */
public class ContactServiceHandle {

    public MuteInfo.MuteState getMuteState(String jid) {
        return MuteInfo.MuteState.NOT_MUTED; // TODO(chats)
    }
}
