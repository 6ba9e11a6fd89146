/*
 * Local-time date helpers. They test whether an instant falls on today's date, give today's day of
 * the year and today's midnight, and format instants as text. Every method reads the device's
 * default time zone through Calendar or SimpleDateFormat, so results change when the zone changes.
 * The methods are independent static calls with no shared state.
 */
package com.dalrotor.scannertool.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Whether the time (ms) falls on today's date, local time.
     */
    public static boolean isToday(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        // Both the year and the day of the year must match, because comparing the day alone would
        // treat the same date a year ago as today.
        return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }

    public static int getTodayDayInYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Today's midnight, local time, in ms.
     */
    public static long getTodayZeroTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTimeString(long timeMillis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    /**
     * "yyyy-MM-dd".
     */
    public static String getDateStringForToday() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
