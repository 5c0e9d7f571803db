package com.zalrebex.zangi.core.helpers;

/**
 * Keys of values kept in the settings store.
 */
public class PreferenceKeys {

    /** The push registration id of this device. */
    public static final String GCM_REG_ID_KEY = "GCM_REG_ID.com.bibimessenger.bibi.core.c.b";
}
