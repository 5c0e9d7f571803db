package com.zalrebex.zangi.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

/**
 * The names that the conversation lists show.
 */
public class ConversationUtils {

    /**
     * A group's title; for a single chat the name of the contact with the chat's number, else the
     * number.
     */
    public static String getDisplayName(Context context, SmsConversation conversation) {
        if (conversation.isGroup()) {
            return conversation.getGroupInfo() != null ? conversation.getGroupInfo().getTitle() : conversation.getConversationName();
        }
        ZangiContact contact = ZangiEngine.getInstance().getContactService().getContactByNumber(conversation.getNumber());
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return conversation.getDisplayNumber();
    }

    /**
     * True when the text holds a smile (an emoji); each smile found is appended to smiles.
     */
    public static boolean hasSmile(String text, StringBuilder smiles) {
        if (text == null) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (codePoint >= 0x2600 && Character.getType(codePoint) == Character.OTHER_SYMBOL) {
                found = true;
                smiles.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return found;
    }

    public static String getConversationName(Context context, SmsConversation conversation) {
        return conversation != null ? getDisplayName(context, conversation) : null;
    }

    /**
     * Sets the conversation's display name; a null conversation gives null.
     */
    public static SmsConversation resolveName(SmsConversation conversation) {
        if (conversation != null) {
            conversation.displayName = getDisplayName(ZangiEngine.getInstance().getAppContext(), conversation);
        }
        return conversation;
    }
}
