package com.obvalin.utility;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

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

    public String getFormattedDate(Date date, String format) {
        return getFormattedDate(date, format, Locale.ENGLISH);
    }

    public String getFormattedDate(Date date, String format, Locale locale) {
        return new SimpleDateFormat(format, locale).format(date);
    }

    /**
     * The date text written in another pattern; the text as it is when it does not fit the first.
     */
    public String parseDateAs(String date, String fromFormat, String toFormat) {
        try {
            return getFormattedDate(new SimpleDateFormat(fromFormat, Locale.ENGLISH).parse(date), toFormat);
        } catch (ParseException e) {
            return date;
        }
    }

    public String parseDateAs(String date, String fromFormat, String toFormat, Locale locale) {
        try {
            return getFormattedDate(new SimpleDateFormat(fromFormat, Locale.ENGLISH).parse(date), toFormat, locale);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * A local "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" time as the same time in UTC, "yyyy-MM-dd HH:mm:ss".
     */
    public String convertToUTC(String localDate) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).parse(localDate));
        } catch (ParseException e) {
            return localDate;
        }
    }

    public String getTodaysDate(String format) {
        return getFormattedDate(new Date(), format);
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time in UTC, given in the device's time zone; one that can't be read
     * is given as it is.
     */
    public String convertToLocal(String utcTime) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(utc.parse(utcTime));
        } catch (java.text.ParseException | NullPointerException e) {
            return utcTime;
        }
    }

    public String getTodaysDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /**
     * A "yyyy-MM-dd" date in another pattern.
     */
    public String parseDateAs(String date, String toFormat, Context context) {
        return parseDateAs(date, "yyyy-MM-dd", toFormat);
    }

    public String getPreviousDate(String date) {
        return addDays(date, -1);
    }

    public String getPostDate(String date) {
        return addDays(date, 1);
    }

    public String getPreSixDate(String date) {
        return addDays(date, -6);
    }

    public String getPostSixDate(String date) {
        return addDays(date, 6);
    }

    public String getPreSevenDate(String date) {
        return addDays(date, -7);
    }

    public String getPostSevenDate(String date) {
        return addDays(date, 7);
    }

    /**
     * The day (from a date that starts "yyyy-MM-dd") moved by the days, "yyyy-MM-dd".
     */
    private String addDays(String date, int days) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            return date;
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return getFormattedDate(calendar.getTime(), "yyyy-MM-dd");
    }
}
