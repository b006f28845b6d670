/*
 * A factory for SimpleDateFormat. Every alias returns a new US-locale instance from getDateFormat,
 * so no instance is shared across threads. parseToMillis turns text into epoch milliseconds, and
 * formatTime turns milliseconds into a chat-list time.
 */
package com.obvetro.loc.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date formats for server times and for display. SimpleDateFormat is not thread-safe, so every
 * call returns a new one.
 */
public final class DateUtil {

    /** A format for the pattern in the device's time zone; digits are always ASCII. */
    public static SimpleDateFormat getDateFormat(String pattern) {
        // Locale.US keeps digits and month names fixed whatever the device language; the time zone
        // is the default one.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    public static SimpleDateFormat createDateFormat(String pattern) {
        return getDateFormat(pattern);
    }

    public static SimpleDateFormat createFormatter(String pattern) {
        return getDateFormat(pattern);
    }

    public static SimpleDateFormat getDateFormatCompat(String pattern) {
        return getDateFormat(pattern);
    }

    public static SimpleDateFormat getFormat(String pattern) {
        return getDateFormat(pattern);
    }

    public static SimpleDateFormat getDateParser(String pattern) {
        return getDateFormat(pattern);
    }

    public static SimpleDateFormat getServerFormat(String pattern) {
        return getDateFormat(pattern);
    }

    public static SimpleDateFormat getLocalFormat(String pattern) {
        return getDateFormat(pattern);
    }

    /** The time of text in the pattern, in milliseconds; 0 when text is empty or does not match. */
    public static long parseToMillis(String text, String pattern) {
        // Null or empty text gives 0 without trying to parse.
        if (text == null || text.length() == 0) {
            return 0;
        }
        try {
            return getDateFormat(pattern).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A message time as the chat lists show it: "HH:mm" today, "MM-dd HH:mm" earlier this year,
     * "yyyy-MM-dd HH:mm" before that.
     */
    public static String formatTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        // The year is checked first because DAY_OF_YEAR repeats every year; the same day number a
        // year ago must still show the full date.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return getDateFormat(pattern).format(then.getTime());
    }
}
