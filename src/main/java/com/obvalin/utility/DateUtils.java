package com.obvalin.utility;

import android.content.Context;

import com.obvalin.model.DateItem;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date strings in the format the server reads.
 */
public class DateUtils {
    public static final DateUtils instance = new DateUtils();
    /**
     * A week's start as the weekly earnings report takes it.
     */
    private static final String WEEK_DATE = "yyyy-MM-dd hh:mm aa";

    public static DateUtils getInstance() {
        return instance;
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

    public String getTimeIn12Hours(int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        return getFormattedDate(calendar.getTime(), "hh:mm a");
    }

    public String getTodaysDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    public String getTodaysDate(String format, Locale locale) {
        return getFormattedDate(new Date(), format, locale);
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time written in another pattern and language.
     */
    public String parseDateAs(String date, String toFormat, Locale locale, Context context) {
        return getFormattedDate(getDate(date, context), toFormat, locale);
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time, or now when it can't be read.
     */
    public Date getDate(String date, Context context) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);
        } catch (ParseException | NullPointerException e) {
            return new Date();
        }
    }

    public int get(Calendar calendar, int field) {
        return calendar.get(field);
    }

    public int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * This month, 0 for January as in Calendar.
     */
    public int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public int getDaysCount(int month, int year) {
        return new java.util.GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Every day of the month (0 for January), in order.
     */
    public List<DateItem> getAllDatesInMonth(int month, int year) {
        List<DateItem> dates = new ArrayList<>();
        for (int day = 1; day <= getDaysCount(month, year); day++)
            dates.add(new DateItem(day, month, year));
        return dates;
    }

    /**
     * The full name of the month (0 for January).
     */
    public String getMonthForInt(int month) {
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month];
    }

    /**
     * The short name of the month of a date that starts "yyyy-MM-dd".
     */
    public String getMonthByDate(String date) {
        return getFormattedDate(day(date).getTime(), "MMM");
    }

    public String getYearByDate(String date) {
        return getFormattedDate(day(date).getTime(), "yyyy");
    }

    /**
     * The Monday of the week of a date that starts "yyyy-MM-dd", as a week's start.
     */
    public String getMondayDate(String date) {
        Calendar calendar = day(date);
        calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return getFormattedDate(calendar.getTime(), WEEK_DATE);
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

    public String getPreSevenDate(String date) {
        return addDays(date, -7);
    }

    public String getPostSevenDate(String date) {
        return addDays(date, 7);
    }

    public String getPostSixDate(String date) {
        return addDays(date, 6);
    }

    /**
     * The day moved by the days, written as it came: "yyyy-MM-dd", or else as a week's start.
     */
    private String addDays(String date, int days) {
        Calendar calendar = day(date);
        calendar.add(Calendar.DATE, days);
        return getFormattedDate(calendar.getTime(), date.length() == 10 ? "yyyy-MM-dd" : WEEK_DATE);
    }

    private Calendar day(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date.substring(0, 10)));
        } catch (ParseException ignored) {
        }
        return calendar;
    }
}
