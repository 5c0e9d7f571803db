package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * The contacts that storage holds.
 */
public class ContactService {

    public ZangiContact getContactByNumber(String number) {
        return null; // TODO(contact-info)
    }

    public ZangiContact findContact(String number) {
        return getContactByNumber(number);
    }

    public com.zalrebex.zangi.core.model.contact.ZangiNumber getZangiNumber(String number) {
        return com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getZangiContactNumber(number);
    }

    /** Stores the contact's changes; notify tells the contact lists to refresh. */
    public void updateContact(ZangiContact contact, boolean notify) {
        // TODO(contact-info)
    }

    private com.zalrebex.zangi.core.model.sms.SmsConversation conversation;

    /** The conversation whose contact a screen shows. */
    public void setConversation(com.zalrebex.zangi.core.model.sms.SmsConversation conversation) {
        this.conversation = conversation;
    }

    public void clearConversation() {
        conversation = null;
    }

    public com.zalrebex.zangi.core.model.mute.MuteInfo getMuteInfo(com.zalrebex.zangi.core.model.sms.SmsConversation conversation) {
        return null; // TODO(chats)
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
