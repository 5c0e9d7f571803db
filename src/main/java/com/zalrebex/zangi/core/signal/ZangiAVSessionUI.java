package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * What a call screen shows of a call: the number on the other side, whether it went through the
 * app (VoIP) or the phone network, and the contact found for the number, if any.
 */
public class ZangiAVSessionUI {

    private final String number;
    private final boolean voip;
    private final ZangiContact contact;

    public ZangiAVSessionUI(String number, boolean voip, ZangiContact contact) {
        this.number = number;
        this.voip = voip;
        this.contact = contact;
    }

    public String getNumber() {
        return number;
    }

    public boolean isVoip() {
        return voip;
    }

    public ZangiContact getContact() {
        return contact;
    }
}
