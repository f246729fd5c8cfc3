/*
 * Works in milliseconds on top of the other DateUtils. Parsing delegates to that class and turns a
 * failed parse into 0. Formatting rewrites the pattern the same way and then uses the JDK
 * formatter in the device's default time zone.
 */
package com.mingle.global.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * The pattern of the inbox server's times.
     */
    public static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * The time that text gives in the pattern, in milliseconds; 0 for null text or text that does
     * not parse, so callers test for a positive result.
     */
    public static long parseToMillis(String text, String pattern) {
        final Date date = com.mingle.global.utils.date.DateUtils.parseDate(text, pattern);
        return date == null ? 0L : date.getTime();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The time in the pattern; ZZZZZ writes the offset with a colon, as on Android.
     */
    public static String format(long millis, String pattern) {
        // The offset written is the default zone's, so the same millis give different text on
        // devices in different zones, yet that text parses back to the same instant.
        return new SimpleDateFormat(com.mingle.global.utils.date.DateUtils.toJdkPattern(pattern), Locale.US).format(new Date(millis));
    }
}
