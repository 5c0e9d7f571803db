/*
 * Reads and writes the app's default SharedPreferences, which are fetched afresh on every call.
 * The boolean, long and string getters read the raw map, so a value stored under another type is
 * converted instead of rejected. The generic get picks one of those getters by the type of its
 * default. Writers use apply unless a commit flag asks for the blocking commit.
 */
package com.zalrebex.zangi.core.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The configuration store that the code reaches as getConfigurationService(), getConfigService()
 * and getPreferences(): the app's default SharedPreferences, the same store as Preferences.
 */
public class ConfigurationService {

    /**
     * Nothing is cached, so each call looks up the default store through the application context.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ZangiApplication.getContext());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Reading the raw map lets a value stored as the string "true" count as true. A stored
        // Integer or Long yields the default instead.
        Object value = preferences().getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A true commit writes to disk before returning; otherwise apply queues the write.
     */
    public void putBoolean(String key, boolean value, boolean commit) {
        SharedPreferences.Editor editor = preferences().edit().putBoolean(key, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        // Any stored Number is widened, so an Integer 5 returns 5L. A string "12" parses to 12,
        // while "abc" falls back to the default.
        Object value = preferences().getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The stored value of the default's type (String, Integer, Long or Boolean; a value stored as
     * a string is parsed), or the default when nothing is stored. A null default returns the
     * stored value as a string.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        // This check comes first, so an absent key returns the default, even a null one.
        if (!preferences().contains(key)) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(getBoolean(key, (Boolean) defaultValue));
        }
        if (defaultValue instanceof Integer) {
            // The (int) cast keeps only the low 32 bits, so a stored 4294967297L comes back as 1.
            return (T) Integer.valueOf((int) getLong(key, (Integer) defaultValue));
        }
        if (defaultValue instanceof Long) {
            return (T) Long.valueOf(getLong(key, (Long) defaultValue));
        }
        // getString applies String.valueOf, so a stored Boolean true comes back as "true".
        return (T) getString(key, (String) defaultValue);
    }

    /** Stores a String, Integer, Long or Boolean under its own type; anything else as its text. */
    public void put(String key, Object value, boolean commit) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null value goes to putString as null, which SharedPreferences treats as removing
            // the key.
            editor.putString(key, value != null ? String.valueOf(value) : null);
        }
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void put(String key, Object value) {
        put(key, value, false);
    }

    public String getString(String key, String defaultValue) {
        Object value = preferences().getAll().get(key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void putString(String key, String value, boolean commit) {
        SharedPreferences.Editor editor = preferences().edit().putString(key, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void clear() {
        // commit makes the wipe reach disk before clear returns.
        preferences().edit().clear().commit();
    }
}
