package com.obvalin.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings in the format the server reads.
 */
public class DateUtils {
    private static DateUtils dateUtils;

    public static DateUtils getInstance() {
        if (dateUtils == null)
            dateUtils = new DateUtils();
        return dateUtils;
    }

    public String getTodaysDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }
}
