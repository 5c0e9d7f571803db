package com.zalrebex.zangi.core.helpers;

/**
 * Values used when a setting has not been stored yet.
 */
public class SettingsDefaults {

    /** Registration password before one is stored. */
    public static String defaultPassword = "";
}
