package com.zalrebex.zangi.utils;

import android.content.Context;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.screens.list.HeaderItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the rows of the conversation lists from storage, with their names resolved.
 */
public class ConversationLoader {

    /**
     * The stored conversations that are not hidden (only the group ones when isGroup), whose name
     * or number contains the query, ignoring case. An empty query gives them all. A query also
     * finds, each part under its header, the contacts whose name or a number contains it (not for
     * the group list) and the messages of those conversations whose text contains it.
     */
    public static List<Object> loadConversations(String query, boolean isGroup, boolean forForward) {
        String filter = query != null ? query.toLowerCase(Locale.getDefault()) : "";
        List<Object> items = new ArrayList<>();
        List<ZangiMessage> messages = new ArrayList<>();
        ConversationService service = ZangiEngine.getInstance().getMessagingService();
        for (SmsConversation conversation : service.getAllConversations()) {
            if (conversation.isHidden() || (isGroup && !conversation.isGroup())) {
                continue;
            }
            ConversationUtils.resolveName(conversation);
            if (filter.isEmpty() || contains(conversation.displayName, filter) || contains(conversation.getNumber(), filter)) {
                items.add(conversation);
            }
            if (!filter.isEmpty()) {
                for (ZangiMessage message : service.getMessages(conversation.getJid(), 0, -1, null)) {
                    if (contains(message.getMsg(), filter)) {
                        messages.add(message);
                    }
                }
            }
        }
        if (filter.isEmpty()) {
            return items;
        }
        Context context = ZangiEngine.getInstance().getAppContext();
        List<ZangiContact> contacts = new ArrayList<>();
        if (!isGroup) {
            for (ZangiContact contact : ZangiEngine.getInstance().getContactService().getContacts()) {
                if (contains(contact.getDisplayName(), filter) || hasNumber(contact, filter)) {
                    contacts.add(contact);
                }
            }
        }
        if (!contacts.isEmpty()) {
            items.add(new HeaderItem(context.getString(R.string.indicator_contacts)));
            items.addAll(contacts);
        }
        if (!messages.isEmpty()) {
            items.add(new HeaderItem(context.getString(R.string.indicator_messages)));
            items.addAll(messages);
        }
        return items;
    }

    private static boolean hasNumber(ZangiContact contact, String filter) {
        if (contact.getNumbers() != null) {
            for (ZangiNumber number : contact.getNumbers()) {
                if (contains(number.getNumber(), filter) || contains(number.getFullNumber(), filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(String text, String filter) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(filter);
    }
}
