/*
 * Formats a date as a compact day stamp.
 */
package com.pritatix.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The date without separators, e.g. 20240131.
     */
    public static String getDateStrCompact(Date date) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }
}
