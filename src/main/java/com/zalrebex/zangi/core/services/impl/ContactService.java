package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * The contacts that storage holds.
 */
public class ContactService {

    public ZangiContact getContactByNumber(String number) {
        return null; // TODO(contact-info)
    }

    /** The contact of a chat, found by its jid (the contact's number). */
    public ZangiContact getContact(String jid) {
        return getContactByNumber(jid);
    }

    public void refreshContacts() {
        // TODO(home)
    }

    public void loadContacts() {
        // TODO(home)
    }

    public ZangiContact getContact(Long id) {
        return getContactById(id);
    }

    public ZangiContact getContactById(Long id) {
        return null; // TODO(contact-info)
    }
}
