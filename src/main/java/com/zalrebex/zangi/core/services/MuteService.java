package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.mute.MuteInfo;

/**
 * The mute states of conversations, reached as the engine's getMuteService().
 */
public class MuteService {

    /** The stored mute state of the chat; NOT_MUTED once a timed mute has ended. */
    public MuteInfo.MuteState getMuteState(String jid) {
        return ZangiEngine.getInstance().getMessagingService().getMuteInfo(jid).getMuteState();
    }
}
