package com.zalrebex.zangi.core.model.contact;

/**
 * One number of a contact, with its label, whether it is a zangi number, its favorite flag and
 * the presence of its owner.
 */
public class ZangiNumber {

    private String number;
    private String fullNumber;
    private String e164Number;
    private String label;
    private String name;
    private boolean zangi;
    private boolean favorite;
    private int status;
    private long lastActivity = -1L;
    private Long contactExtId;

    public ZangiNumber() {
    }

    /** The number as stored in the contact. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number with its country code. */
    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The name of the contact that owns the number. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** 1 when the owner is online, 0 when offline. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Seconds since the owner was last active, or -1 when unknown. */
    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Long getContactExtId() {
        return contactExtId;
    }

    public void setContactExtId(Long contactExtId) {
        this.contactExtId = contactExtId;
    }
}
