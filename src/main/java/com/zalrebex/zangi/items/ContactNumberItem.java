package com.zalrebex.zangi.items;

/**
 * A number row of a contact: the number, its label and whether it is known as a zangi number.
 */
public class ContactNumberItem {

    private final String number;
    private final String label;
    private final boolean zangi;

    public ContactNumberItem(String number, String label, boolean zangi) {
        this.number = number;
        this.label = label;
        this.zangi = zangi;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public boolean isZangi() {
        return zangi;
    }
}
