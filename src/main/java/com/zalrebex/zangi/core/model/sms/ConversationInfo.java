package com.zalrebex.zangi.core.model.sms;

/**
 * Descriptive info of a conversation: for a group its title, for a single chat the name of the
 * other party.
 */
public class ConversationInfo {

    private String name;

    public ConversationInfo() {
    }

    public ConversationInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The group's title; the same value as getName(). */
    public String getTitle() {
        return name;
    }

    /** The group's name; the same value as getName(). */
    public String getGroupName() {
        return name;
    }
}
