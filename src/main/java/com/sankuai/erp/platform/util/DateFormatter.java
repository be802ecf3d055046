/*
 * Formats dates in the default locale and builds a new SimpleDateFormat for each call, so no
 * formatter instance is shared between threads.
 */
package com.sankuai.erp.platform.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    public static SimpleDateFormat createDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static String format(Date date, String pattern) {
        return createDateFormat(pattern).format(date);
    }
}
