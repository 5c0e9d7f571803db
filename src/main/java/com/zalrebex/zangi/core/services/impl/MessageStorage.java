package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that storage holds.
 */
public class MessageStorage {

    private final StorageService storage;

    public MessageStorage(StorageService storage) {
        this.storage = storage;
    }

    public List<ZangiMessage> getPendingFileMessages() {
        return new ArrayList<>(); // TODO(chat-media)
    }

    /** The stored message with this id, or null. */
    public ZangiMessage getMessage(String messageId) {
        return null; // TODO(chat)
    }

    public void updateMessage(ZangiMessage message) {
        // TODO(chat)
    }
}
