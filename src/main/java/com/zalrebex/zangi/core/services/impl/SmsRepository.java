package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.sms.SmsConversation;

/**
 * The conversations that storage holds, by jid.
 */
public class SmsRepository {

    /** The conversation of this jid; never null. */
    public SmsConversation getConversation(String jid) {
        // TODO(chats): read the stored conversation
        SmsConversation conversation = new SmsConversation();
        conversation.setJid(jid);
        return conversation;
    }
}
