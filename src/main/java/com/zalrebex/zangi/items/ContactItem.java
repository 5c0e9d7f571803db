package com.zalrebex.zangi.items;

/**
 * One number row of the contact info screen: the number, its label, the owner's status text and
 * its flags.
 */
public class ContactItem {

    private final String number;
    private final String label;
    private final String status;
    private final boolean zangi;
    private final boolean favorite;
    private final boolean current;

    /**
     * @param current true for the number of the chat the screen was opened from
     */
    public ContactItem(String number, String label, String status, boolean zangi, boolean favorite, boolean current) {
        this.number = number;
        this.label = label;
        this.status = status;
        this.zangi = zangi;
        this.favorite = favorite;
        this.current = current;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    /** "online", a last-seen text, or null when unknown. */
    public String getStatus() {
        return status;
    }

    public boolean isZangi() {
        return zangi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isCurrent() {
        return current;
    }
}
