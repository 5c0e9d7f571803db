package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * Sends messages through the native core, reached as the engine's getMessageManager().
 */
public class MessageManager {

    public void sendTextMessage(String jid, String text, boolean group, String mentionDetails, ZangiMessage replyTo) {
        // TODO(chat)
    }

    public void setConversationState(String jid, boolean composing) {
        // TODO(chat)
    }

    /** Marks a message's state (also reached as the engine's getMessageMarker()). */
    public void markMessage(boolean marked, ZangiMessage message) {
        // TODO(chat)
    }

    /** The marker of delivery states; the same object. */
    public MessageManager getDeliveryMarker() {
        return this;
    }
}
