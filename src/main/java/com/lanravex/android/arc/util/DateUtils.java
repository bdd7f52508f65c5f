/*
 * Static helpers that convert Java millisecond timestamps to Windows FILETIME values, format dates
 * and durations, and parse date strings into a Calendar.
 */
package com.lanravex.android.arc.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, Time 관련 유틸성 클래스
 */
public final class DateUtils {

    /**
     * java 에서 사용하는 milliseconds 값 ==>> windows 에서 표현하는 fileTime 값으로 변경시킴
     */
    public static long toFileTime(long timeInMillis) {

        // Adds the millisecond gap between the FILETIME epoch and the Java epoch, then multiplies
        // by 10000 because FILETIME counts 100-nanosecond ticks.
        return (11644473600000L + timeInMillis) * 10000L;
    }

    public static String formatDate(int dateStyle, int timeStyle, Date date, Locale locale, TimeZone timeZone) {
        String retStr = null;
        DateFormat sdf = null;
        // A timeStyle of -1 selects a date-only format; any other value must be a valid DateFormat
        // style or the factory throws. A null timeZone keeps the formatter's default zone.
        if (timeStyle == -1) {
            sdf = DateFormat.getDateInstance(dateStyle, locale);
        } else {
            sdf = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
        }
        if (timeZone != null)
            sdf.setTimeZone(timeZone);

        retStr = sdf.format(date);

        return retStr;
    }

    /**
     * Formats time duration between beginTime and endTime
     * following pattern 00:00:00 (hours minutes seconds)
     *
     * @param beginTime start of the duration
     * @param endTime   end of the duration
     * @return formated duration
     */
    public static String formatDuration(long beginTime, long endTime) {
        // Whole days are dropped because hours wrap at 24. For example, 3,723,000 ms gives
        // "01:02:03", and exactly 25 hours gives "01:00:00".
        long duration = endTime - beginTime;
        int second = (int) (duration / 1000) % 60;
        int minute = (int) ((duration / (1000 * 60)) % 60);
        int hour = (int) ((duration / (1000 * 60 * 60)) % 24);
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Uses the default locale and time zone; an invalid pattern throws IllegalArgumentException.
     */
    public static String formatDateWithPattern(String pattern, Date date) {
        DateFormat df = new SimpleDateFormat(pattern);
        return df.format(date);
    }

    /**
     * Returns null instead of throwing when the pattern is invalid or the text does not parse; the
     * parsed time is read in the default time zone.
     */
    public static Calendar parseDate(String sDate, String pattern) {
        Calendar retCal = null;
        try {
            DateFormat df = new SimpleDateFormat(pattern);
            retCal = Calendar.getInstance();
            retCal.setTime(df.parse(sDate));
        } catch (Exception ex) {
            ex.printStackTrace();
            retCal = null;
        }
        return retCal;
    }
}
