package com.zalrebex.zangi.navigation;

/**
 * Where the home screen goes after it opens; passed as a Serializable extra.
 */
public enum ActivityNavigation {
    SHOW_HOME_SCREEN,
    SHOW_CONTACT,
    SHOW_CHAT
}
