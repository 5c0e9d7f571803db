/*
 * Tests whether a string is null or has no characters.
 */
package com.zalrebex.zangi.core.helpers;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        // The null check must come first, or isEmpty would throw.
        return s == null || s.isEmpty();
    }
}
