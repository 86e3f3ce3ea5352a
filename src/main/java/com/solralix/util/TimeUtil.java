/*
 * Formats a millisecond timestamp with the given pattern in the device's time zone; getTime is the
 * same call under another name.
 */
package com.solralix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times in ms with a SimpleDateFormat pattern.
 */
public class TimeUtil {

    public static String formatDateTime(long time, String pattern) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    public static String getTime(long time, String pattern) {
        return formatDateTime(time, pattern);
    }
}
