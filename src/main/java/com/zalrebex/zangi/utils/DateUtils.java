package com.zalrebex.zangi.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.zalrebex.zangi.ZangiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the contact screens show them ("last seen", the last call).
 */
public class DateUtils {

    /**
     * Today: the time ("14:05"). Within the last 6 days: the day's name ("Monday"). Earlier: the
     * date ("03.02.24"). With withTime, the time follows the day's name or the date
     * ("Monday 14:05").
     */
    public static String formatDate(Calendar calendar, boolean withTime) {
        Calendar today = Calendar.getInstance();
        String time = timeFormat().format(calendar.getTime());
        if (isSameDay(calendar, today)) {
            return time;
        }
        String day;
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_YEAR, -6);
        weekAgo.set(Calendar.HOUR_OF_DAY, 0);
        weekAgo.set(Calendar.MINUTE, 0);
        weekAgo.set(Calendar.SECOND, 0);
        weekAgo.set(Calendar.MILLISECOND, 0);
        if (!calendar.before(weekAgo) && calendar.before(today)) {
            day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        } else {
            day = new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(calendar.getTime());
        }
        return withTime ? day + " " + time : day;
    }

    /** formatDate(Calendar, false) of a time in milliseconds since 1970. */
    public static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return formatDate(calendar, false);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** "14:05", or "02:05 PM" when the phone is set to a 12-hour clock. */
    private static SimpleDateFormat timeFormat() {
        Context context = ZangiApplication.getContext();
        boolean is24 = context == null || DateFormat.is24HourFormat(context);
        return new SimpleDateFormat(is24 ? "HH:mm" : "hh:mm a", Locale.getDefault());
    }
}
