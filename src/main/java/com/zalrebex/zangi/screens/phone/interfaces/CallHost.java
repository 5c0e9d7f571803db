package com.zalrebex.zangi.screens.phone.interfaces;

/**
 * The activity hosting the call screens.
 */
public interface CallHost {

    /** Marks that the user left the call screen to open a chat. */
    void setOpenChat(boolean openChat);
}
