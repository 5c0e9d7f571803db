package com.zalrebex.zangi.interfaces;

/**
 * Switches the host's bar between the selection menu and the normal toolbar.
 */
public interface ToolbarListener {

    /** Shows the selection menu bar. */
    void setVisibilityMenu();

    /** Shows the normal toolbar again. */
    void setVisibilityToolbar();
}
