package com.zalrebex.zangi.screens.list;

/**
 * A section title among the items of a list, such as the conversation list's search results.
 */
public class HeaderItem {

    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
