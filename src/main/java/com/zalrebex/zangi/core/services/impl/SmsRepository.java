package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

/**
 * The conversations that storage holds, by jid.
 */
public class SmsRepository {

    /** The stored conversation of this jid, or a new one of that jid when none is stored; never null. */
    public SmsConversation getConversation(String jid) {
        SmsConversation conversation = ZangiEngine.getInstance().getMessagingService().getConversationByJid(jid);
        if (conversation == null) {
            conversation = new SmsConversation();
            conversation.setJid(jid);
        }
        return conversation;
    }
}
