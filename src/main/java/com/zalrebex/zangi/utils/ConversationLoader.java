package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the rows of the conversation lists from storage, with their names resolved.
 */
public class ConversationLoader {

    /**
     * The stored conversations that are not hidden (only the group ones when isGroup), whose name
     * or number contains the query, ignoring case. An empty query gives them all.
     */
    public static List<Object> loadConversations(String query, boolean isGroup, boolean forForward) {
        String filter = query != null ? query.toLowerCase(Locale.getDefault()) : "";
        List<Object> items = new ArrayList<>();
        for (SmsConversation conversation : ZangiEngine.getInstance().getMessagingService().getAllConversations()) {
            if (conversation.isHidden() || (isGroup && !conversation.isGroup())) {
                continue;
            }
            ConversationUtils.resolveName(conversation);
            if (filter.isEmpty() || contains(conversation.displayName, filter) || contains(conversation.getNumber(), filter)) {
                items.add(conversation);
            }
        }
        // TODO(chats) the contacts and messages that match a query
        return items;
    }

    private static boolean contains(String text, String filter) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(filter);
    }
}
