/*
 * Static helpers for time arithmetic in epoch milliseconds and for formatting such times as text.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    /** The time, in milliseconds, the given number of days before now. */
    public static long getMillisBeforeDays(long days) {
        // One day is 86,400,000 ms, so days = 2 subtracts 172,800,000 from now.
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    public static String longdateToString(long date, String format) {
        return new SimpleDateFormat(format).format(new Date(date));
    }
}
