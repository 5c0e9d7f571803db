package com.zalrebex.zangi.core.helpers.text;

public class NumberUtils {

    /**
     * True for a non-empty string of digits only, e.g. "37491123456"; false for "", "+374" or "a1".
     */
    public static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
