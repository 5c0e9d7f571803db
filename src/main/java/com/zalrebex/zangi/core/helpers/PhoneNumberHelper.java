package com.zalrebex.zangi.core.helpers;

/**
 * The number rules of PhoneNumberUtils under the names some screens use.
 */
public class PhoneNumberHelper {

    public static String normalize(String number, String region, boolean keepInvalid) {
        return PhoneNumberUtils.normalizeNumber(number, region, keepInvalid);
    }

    public static String getDefaultCountryCode() {
        return PhoneNumberUtils.getDefaultCountryCode();
    }
}
