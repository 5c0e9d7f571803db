package com.zalrebex.zangi.screens.navigation;

import android.app.Activity;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.screens.ActiveScreen;

/**
 * Opens chats from outside the lists, such as from a message notification.
 */
public class Navigator {

    /** Forgets the chats whose screen has closed; a chat still shown stays. */
    public static void reset() {
        ActiveScreen.INSTANCE.updateState();
    }

    /**
     * Opens the stored conversation with the id, else the one with the number, else a new chat
     * with the number, at the given message.
     */
    public static void open(long conversationId, String jid, long messageId, String number, String name, Activity activity) {
        ConversationService conversations = ZangiEngine.getInstance().getMessagingService();
        SmsConversation conversation = conversations.getConversationById(conversationId);
        if (conversation == null) {
            conversation = conversations.getConversationByJid(jid != null ? jid : number);
        }
        if (conversation == null) {
            conversation = new SmsConversation();
            conversation.setJid(jid);
            conversation.setNumber(number);
            conversation.setNew(true);
        }
        conversation.displayName = name;
        ActiveScreen.INSTANCE.openConversation(conversation, activity, null, messageId);
    }
}
