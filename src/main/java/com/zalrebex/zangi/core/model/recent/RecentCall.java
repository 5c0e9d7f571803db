package com.zalrebex.zangi.core.model.recent;

/**
 * A call as the missed-call notification shows it: the caller's name and numbers and the status
 * text ("Missed call", or "Missed calls (N)" for several).
 */
public class RecentCall {

    private String name;
    private String number;
    private String zangiNumber;
    private String status;

    public RecentCall() {
    }

    /** The caller's name; empty when unknown. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The caller's number as dialled (it may start with "+"). */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The caller's zangi number without "+", or null when the caller has none. */
    public String getZangiNumber() {
        return zangiNumber;
    }

    public void setZangiNumber(String zangiNumber) {
        this.zangiNumber = zangiNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
