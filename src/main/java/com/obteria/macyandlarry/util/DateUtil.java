/*
 * Formats epoch milliseconds in the device's default time zone and locale, with a new formatter
 * per call because SimpleDateFormat is not thread-safe.
 */
package com.obteria.macyandlarry.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /** A moment as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(millis));
    }
}
