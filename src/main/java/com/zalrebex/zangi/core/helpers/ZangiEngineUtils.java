package com.zalrebex.zangi.core.helpers;

/**
 * Number helpers of the contact screens, on top of PhoneNumberUtils.
 */
public class ZangiEngineUtils {

    /** True for a user name or anything else that is not written as a phone number. */
    public static boolean isNotPhoneNumber(String number) {
        return !PhoneNumberUtils.isPhoneNumber(number);
    }

    /** The number part of a full number or address, without "+" ("+37491123456" gives "37491123456"); "" for null. */
    public static String getNumberFromFullNumber(String fullNumber) {
        String number = PhoneNumberUtils.extractNumber(fullNumber);
        if (number == null) {
            return "";
        }
        number = number.trim();
        return number.startsWith("+") ? number.substring(1) : number;
    }

    /** The region numbers of this account are read in. */
    public static String getRegionCode() {
        return PhoneNumberUtils.getCountryCode();
    }

    public static String normalizeNumber(String number, String region, boolean keepInvalid) {
        return PhoneNumberUtils.normalizeNumber(number, region, keepInvalid);
    }
}
