/*
 * Day counts between server timestamps and the device clock.
 */
package com.mingle.twine.utils;

import com.mingle.global.utils.date.DateUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils2 {

    /**
     * Whole days from the server time (yyyy-MM-dd'T'HH:mm:ssZZZZZ) to now; 0 when it does not parse.
     */
    public static int daysSince(String serverTime) {
        Date date = DateUtils.parseDate(serverTime, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        if (date == null) {
            return 0;
        }
        // toDays truncates: 47 hours ago gives 1, and a timestamp in the future gives 0 or a
        // negative count.
        return (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
    }
}
