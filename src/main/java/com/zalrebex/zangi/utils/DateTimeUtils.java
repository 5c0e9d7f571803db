package com.zalrebex.zangi.utils;

import java.util.Calendar;

public class DateTimeUtils {

    /** The moment as the contact screens show it; see DateUtils.formatDate(Calendar, boolean). */
    public static String getFriendlyDateString(Calendar calendar, boolean withTime) {
        return DateUtils.formatDate(calendar, withTime);
    }
}
