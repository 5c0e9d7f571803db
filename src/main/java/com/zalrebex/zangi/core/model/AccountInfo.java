package com.zalrebex.zangi.core.model;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * An account entry that may not be saved in the phone's contacts: its numbers, name and the ids
 * of the contact it belongs to, if any.
 */
public class AccountInfo {

    private List<ZangiNumber> numbers;
    private String number;
    private String phoneNumber;
    private String name;
    private boolean savedContact;
    private Long contactId = -1L;
    private Long extId;
    private String inviteAddress;

    public AccountInfo() {
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    /**
     * The numbers that are zangi numbers, or null when the account has no number list.
     */
    public List<ZangiNumber> getZangiNumbers() {
        if (numbers == null) {
            return null;
        }
        List<ZangiNumber> result = new ArrayList<>();
        for (ZangiNumber zangiNumber : numbers) {
            if (zangiNumber != null && zangiNumber.isZangi()) {
                result.add(zangiNumber);
            }
        }
        return result;
    }

    /** The account's number, digits only (e.g. "37499123456"). */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number as dialled (it may start with "+"); the plain number when none was set. */
    public String getPhoneNumber() {
        return phoneNumber != null ? phoneNumber : number;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name, or the phone number when there is no name. */
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return getPhoneNumber();
    }

    public boolean isSavedContact() {
        return savedContact;
    }

    public void setSavedContact(boolean savedContact) {
        this.savedContact = savedContact;
    }

    /** The phone contact's id, or -1 when the account has no phone contact. */
    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    /** Where an invitation would go; null when the account cannot be invited. */
    public String getInviteAddress() {
        return inviteAddress;
    }

    public void setInviteAddress(String inviteAddress) {
        this.inviteAddress = inviteAddress;
    }
}
