/*
 * Formats transaction times, which are seconds since the epoch, in the device's time zone. It also
 * measures how many calendar days a date string lies before today, and cuts fixed fields out of
 * "yyyy-MM-dd HH:mm:ss" strings.
 */
package com.dalmetix.wallet.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化；交易时间以秒为单位
 */
public class TimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * 秒 -> "yyyy-MM-dd HH:mm:ss"
     */
    public static String toDateString(long seconds) {
        // Seconds are multiplied into milliseconds. Locale.US keeps ASCII digits whatever the
        // device language.
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * 秒 -> "yyyy-MM-dd"
     */
    public static String formatDate(long seconds) {
        // The first 10 characters of the full form are the date part.
        return toDateString(seconds).substring(0, 10);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 距今天的天数：0 今天，1 昨天
     */
    public static int dayOffset(String dateString) {
        // Text that does not match the pattern returns -1. Dates after today give negative
        // offsets.
        Calendar day = Calendar.getInstance();
        try {
            day.setTime(new SimpleDateFormat(DATE_TIME, Locale.US).parse(dateString));
        } catch (ParseException e) {
            return -1;
        }
        Calendar today = Calendar.getInstance();
        // Both calendars are cut to local midnight, so only the calendar day counts, not the hour
        // of day.
        clearTime(day);
        clearTime(today);
        // Divides the gap between midnights by 86 400 000 ms, the length of one day.
        return (int) ((today.getTimeInMillis() - day.getTimeInMillis()) / (24 * 60 * 60 * 1000L));
    }

    /**
     * Fixed offsets depend on the exact pattern: characters 5–6 are the month, 8–9 the day and
     * 11–15 the hour and minute.
     */
    public static String getMonthPart(String dateString) {
        return dateString.substring(5, 7);
    }

    public static String getDayPart(String dateString) {
        return dateString.substring(8, 10);
    }

    /**
     * "HH:mm"
     */
    public static String getTimePart(String dateString) {
        return dateString.substring(11, 16);
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
