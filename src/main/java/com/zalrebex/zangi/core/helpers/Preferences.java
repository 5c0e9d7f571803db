package com.zalrebex.zangi.core.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The app's settings store: its default SharedPreferences. Booleans may be stored as real
 * booleans or as the strings "true"/"false" (the notification settings write them as strings), and
 * getBoolean reads both.
 */
public class Preferences {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ZangiApplication.getContext());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = preferences().getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public static String getString(String key, String defaultValue) {
        Object value = preferences().getAll().get(key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
