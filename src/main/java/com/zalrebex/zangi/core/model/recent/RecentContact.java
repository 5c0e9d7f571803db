package com.zalrebex.zangi.core.model.recent;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent calls with one number, grouped: who it is, the number and the calls themselves.
 */
public class RecentContact {

    private String name;
    private String number;
    private String displayNumber;
    private long date;
    private List<RecentItem> calls = new ArrayList<>();

    public RecentContact() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The other party's number. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number to look the other party up by in the contacts; the same as getNumber(). */
    public String getContactNumber() {
        return number;
    }

    /** The other party's phone number; the same as getNumber(). */
    public String getPhoneNumber() {
        return number;
    }

    /** The number as shown; the plain number when no display form was set. */
    public String getDisplayNumber() {
        return displayNumber != null ? displayNumber : number;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    /** Time of the latest call, in milliseconds since the epoch. */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public List<RecentItem> getCalls() {
        return calls;
    }

    public void setCalls(List<RecentItem> calls) {
        this.calls = calls;
    }
}
