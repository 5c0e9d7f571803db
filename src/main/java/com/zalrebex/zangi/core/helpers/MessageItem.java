package com.zalrebex.zangi.core.helpers;

/**
 * A row of the chats list: a conversation, a contact or a message found by search.
 */
public interface MessageItem {

    enum Type {
        CHAT_CONTACTS,
        ZANGI_CONTACT,
        ZANGI_MESSAGE
    }

    Type getType();
}
