/*
 * Bridges Android date patterns to the JDK. Patterns are rewritten so the offset token reads the
 * same way, and parsing tries the rewritten pattern first and then the pattern as given. Each call
 * makes its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.mingle.global.utils.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The pattern as the JDK's SimpleDateFormat reads it: Android reads ZZZZZ as the ISO 8601
     * offset with a colon (+02:00, or Z for UTC), which is the JDK's XXX.
     */
    public static String toJdkPattern(String pattern) {
        // Only an exact run of five Zs is replaced, so a single Z keeps the JDK's own reading.
        return pattern.replace("ZZZZZ", "XXX");
    }

    /**
     * The date that text gives in the pattern, or null for null text or text that does not parse.
     * Like Android, ZZZZZ also reads an offset without a colon (+0200).
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        // The second try keeps ZZZZZ, which the JDK reads in the colon-free form. Locale.US keeps
        // parsing independent of the device locale.
        for (String form : new String[]{toJdkPattern(pattern), pattern}) {
            try {
                return new SimpleDateFormat(form, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
