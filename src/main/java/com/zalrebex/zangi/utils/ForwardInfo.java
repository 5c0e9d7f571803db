package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the forward screen: a title, the create-contact row, a chat or a contact, with its
 * checked state and the numbers selected from it.
 */
public class ForwardInfo {

    /**
     * Kinds of forward rows. The ordinal is the adapter's view type.
     */
    public enum ForwardItemType {
        CREATE_CONTACT_TYPE,
        TITLE_TYPE,
        PERSONAL_TYPE,
        FAVORITE_TYPE,
        CHAT_TYPE,
        CONTACT_TYPE;

        /** The type with this ordinal, or null when there is none. */
        public static ForwardItemType fromOrdinal(int ordinal) {
            ForwardItemType[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
        }
    }

    private final long id;
    private final ZangiContact contact;
    private final SmsConversation conversation;
    private final ForwardItemType type;
    private final String title;
    private final List<String> selectedNumbers = new ArrayList<>();
    private boolean checked;

    /**
     * @param id      the contact's id for contact rows, otherwise 0 or -100
     * @param checked whether the row starts checked
     */
    public ForwardInfo(long id, ZangiContact contact, SmsConversation conversation, ForwardItemType type, String title, boolean checked) {
        this.id = id;
        this.contact = contact;
        this.conversation = conversation;
        this.type = type;
        this.title = title;
        this.checked = checked;
    }

    public long getId() {
        return id;
    }

    public ZangiContact getContact() {
        return contact;
    }

    public SmsConversation getConversation() {
        return conversation;
    }

    public ForwardItemType getType() {
        return type;
    }

    /** The same value as getType(). */
    public ForwardItemType getItemType() {
        return type;
    }

    /** The text of a TITLE_TYPE row. */
    public String getTitle() {
        return title;
    }

    /** The numbers selected from this row; the live list, changed in place by the adapter. */
    public List<String> getSelectedNumbers() {
        return selectedNumbers;
    }

    /** The same list as getSelectedNumbers(). */
    public List<String> getNumbers() {
        return selectedNumbers;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The same value as isChecked(). A chat row takes the view's new checked state before this
     * is read (checked selects its number); a contact row still has its old state (checked
     * deselects its number).
     */
    public boolean isSmsMode() {
        return checked;
    }
}
