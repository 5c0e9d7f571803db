/*
 * Turns a message timestamp into a short label relative to the current clock. A time from today
 * becomes a clock time, anything less than six days old becomes a localized weekday name, and
 * older or future times become a two-digit dotted date. The static calendars and formats are
 * shared by every call and overwritten each time, so they only ever hold the latest call's values.
 */
package com.zalrebex.zangi.core.helpers;

import android.content.Context;
import android.provider.Settings;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.ZangiApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {

    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    protected final static Calendar weekCalendar = GregorianCalendar.getInstance();
    static Calendar messageCalendar = new GregorianCalendar();
    static final Calendar todayCalendar = Calendar.getInstance();
    static final Calendar yesterdayCalendar = new GregorianCalendar();
    static DateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    /**
     * Compares only the year, month and day-of-month fields, each read in its own calendar's time
     * zone, so the time of day is ignored.
     */
    public static boolean isSameDay(Calendar calendar, Calendar other) {
        return calendar.get(Calendar.DAY_OF_MONTH) == other.get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH) == other.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == other.get(Calendar.YEAR);
    }

    public static String formatMessageTime(long time, Context ctx) {
        long nowTime = System.currentTimeMillis();
        messageCalendar.setTime(new Date(time));
        todayCalendar.setTimeInMillis(nowTime);

        yesterdayCalendar.setTime(new Date(nowTime - 24 * 60 * 60 * 1000));

        // difference in milliseconds
        long difference = nowTime - time;
        // The window is measured in elapsed milliseconds, not calendar days: anything below
        // 518,400,000 qualifies. The oldest day it can name is therefore six calendar days back,
        // which never shares today's weekday. A future time gives a negative difference and falls
        // through to the dotted date.
        if (difference >= 0L && difference < 6 * 24 * 60 * 60 * 1000L) {
            SimpleDateFormat timeFormat;

            weekCalendar.setTimeInMillis(time);
            if (isSameDay(messageCalendar, todayCalendar)) {
                // A system setting of "12" gives, for example, "02:05 PM". A null setting or any
                // other value gives "14:05".
                String clockSetting = Settings.System.getString(ctx.getContentResolver(), Settings.System.TIME_12_24);
                if (clockSetting != null && clockSetting.equals("12")) {
                    timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                } else {
                    timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                }
                return timeFormat.format(messageCalendar.getTime());
            }
            return getDayName(weekCalendar.get(Calendar.DAY_OF_WEEK));
        }

        return shortDateFormat.format(messageCalendar.getTime());
    }

    /**
     * Expects Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday, and returns an
     * empty string for any other value.
     */
    public static String getDayName(int dayOfWeek) {
        switch (dayOfWeek) {
            case 1:
                return ZangiApplication.getContext().getResources().getString(R.string.day_sunday);
            case 2:
                return ZangiApplication.getContext().getResources().getString(R.string.day_monday);
            case 3:
                return ZangiApplication.getContext().getResources().getString(R.string.day_tuesday);
            case 4:
                return ZangiApplication.getContext().getResources().getString(R.string.day_wednesday);
            case 5:
                return ZangiApplication.getContext().getResources().getString(R.string.day_thursday);
            case 6:
                return ZangiApplication.getContext().getResources().getString(R.string.day_friday);
            case 7:
                return ZangiApplication.getContext().getResources().getString(R.string.day_saturday);
        }
        return "";
    }
}
