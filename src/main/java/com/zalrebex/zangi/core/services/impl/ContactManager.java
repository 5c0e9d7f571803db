/*
 * Hands contact lookups to the engine's contact service and keeps no state of its own.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * The contact store, reached without the engine.
 */
public class ContactManager {

    /**
     * The instance is created when the class loads.
     */
    private static final ContactManager INSTANCE = new ContactManager();

    public static ContactManager getInstance() {
        return INSTANCE;
    }

    public ZangiContact getContactByNumber(String number) {
        return ZangiEngine.getInstance().getContactService().getContactByNumber(number);
    }
}
