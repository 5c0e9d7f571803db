package com.zalrebex.zangi.items;

/**
 * An entry of a contact list that can be handed from one screen to the next.
 */
public interface ListItem {
}
