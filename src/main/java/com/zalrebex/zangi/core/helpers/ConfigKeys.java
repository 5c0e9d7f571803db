package com.zalrebex.zangi.core.helpers;

/**
 * Keys of values kept by the configuration service.
 */
public class ConfigKeys {

    /** Screen width in pixels; the same key the launcher activity stores the width under. */
    public static final String SCREEN_WIDTH = "SCREEN_WIDHT.com.bibimessenger.bibi.core.c.b";
}
