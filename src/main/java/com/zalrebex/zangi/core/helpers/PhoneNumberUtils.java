package com.zalrebex.zangi.core.helpers;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's phone number rules. Numbers are kept in one canonical form: the international number
 * in digits, with its country code and without "+" (e.g. "37491123456"). Regions are upper-case
 * ISO 3166 codes ("AM"); the default region is the device's (see CountryHelper).
 *
 * Where a method takes a boolean "keepInvalid": with false, a string that is not a valid phone
 * number gives null; with true, it is given back as it is (trimmed, separators removed for numbers)
 * so that user names and short numbers can still be called or looked up.
 */
public class PhoneNumberUtils {

    /** Where registration keeps this user's number. */
    private static final String IDENTITY_USERNAME_KEY = "IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b";

    /** This user's number as registered, or defaultValue when none is stored. */
    public static String getCurrentNumber(String defaultValue) {
        return Preferences.getString(IDENTITY_USERNAME_KEY, defaultValue);
    }

    /** This user's number, or null before registration. */
    public static String getCurrentUserNumber() {
        return getCurrentNumber(null);
    }

    /** This user's number, or null before registration. */
    public static String getDefaultNumber() {
        return getCurrentNumber(null);
    }

    /** The default region, "" when unknown. */
    public static String getCountryCode() {
        String region = CountryHelper.getDefaultRegionCode();
        return region != null ? region : "";
    }

    /** The default region, or defaultValue when unknown. */
    public static String getCountryCode(String defaultValue) {
        String region = CountryHelper.getDefaultRegionCode();
        return region != null ? region : defaultValue;
    }

    public static String getDefaultRegion() {
        return getCountryCode();
    }

    public static String defaultRegion() {
        return getCountryCode();
    }

    public static String getDefaultCountryCode() {
        return getCountryCode();
    }

    /**
     * The canonical form of number read in region: "091 12-34-56" in "AM" and "+374 91 123456"
     * both give "37491123456". A number already in canonical form stays as it is.
     */
    public static String normalizeNumber(String number, String region, boolean keepInvalid) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        if (!isPhoneNumber(trimmed)) {
            return keepInvalid ? trimmed : null;
        }
        String digits = stripSeparators(trimmed);
        String regionCode = region != null ? region.toUpperCase(Locale.ROOT) : "";
        String e164 = null;
        if (digits.startsWith("+")) {
            e164 = android.telephony.PhoneNumberUtils.formatNumberToE164(digits, regionCode);
        } else {
            if (!regionCode.isEmpty()) {
                e164 = android.telephony.PhoneNumberUtils.formatNumberToE164(digits, regionCode);
            }
            if (e164 == null) {
                // Stored numbers are international without "+", and "00" is the common
                // international prefix.
                String international = digits.startsWith("00") ? digits.substring(2) : digits;
                e164 = android.telephony.PhoneNumberUtils.formatNumberToE164("+" + international, regionCode);
            }
        }
        if (e164 != null) {
            return e164.substring(1);
        }
        return keepInvalid ? (digits.startsWith("+") ? digits.substring(1) : digits) : null;
    }

    /** normalizeNumber of the number part of an address (see extractNumber) in the default region, keeping invalid ones. */
    public static String normalizeNumber(String number) {
        return normalizeNumber(extractNumber(number), getCountryCode(), true);
    }

    public static String normalize(String number) {
        return normalizeNumber(number);
    }

    /** The key a number is stored and looked up under: its canonical form (see normalizeNumber). */
    public static String formatNumber(String number, String region, boolean keepInvalid) {
        return normalizeNumber(number, region, keepInvalid);
    }

    public static String format(String number, String region, boolean keepInvalid) {
        return normalizeNumber(number, region, keepInvalid);
    }

    /** True when number is a phone number that is valid in the default region or internationally. */
    public static boolean isValid(String number) {
        return normalizeNumber(number, getCountryCode(), false) != null;
    }

    public static boolean isValidNumber(String number) {
        return isValid(number);
    }

    /**
     * True when the string is written as a phone number: digits with an optional leading "+" and
     * the usual separators (spaces, "-", ".", brackets). A user name is not.
     */
    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        return stripSeparators(number.trim()).matches("\\+?[0-9]+");
    }

    /** A user name (an id that is not a phone number) exists only on this network. */
    public static boolean isZangiNumber(String number) {
        return !TextUtils.isEmpty(number) && !isPhoneNumber(number);
    }

    /** The user part of an address such as "37491123456@host/resource": "37491123456". */
    public static String extractNumber(String address) {
        if (address == null) {
            return null;
        }
        String number = address;
        int at = number.indexOf('@');
        if (at >= 0) {
            number = number.substring(0, at);
        }
        int slash = number.indexOf('/');
        if (slash >= 0) {
            number = number.substring(0, slash);
        }
        return number;
    }

    /** The two-letter language code the app uses for a locale language ("iw" becomes "he"). */
    public static String normalizeLanguage(String language) {
        if (language == null) {
            return null;
        }
        String lang = language.toLowerCase(Locale.ROOT);
        switch (lang) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return lang;
        }
    }

    /** A byte count for people: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    private static String stripSeparators(String number) {
        return number.replaceAll("[\\s\\-.()]", "");
    }
}
