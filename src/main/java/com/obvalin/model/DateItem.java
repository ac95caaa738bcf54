package com.obvalin.model;

/**
 * A day of the month calendar; month 0 is January, as in Calendar.
 */
public class DateItem {
    private final int day;
    private final int month;
    private final int year;

    public DateItem(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * A day shown from the month before or after, by its number only.
     */
    public static DateItem create(int day) {
        return new DateItem(day, -1, -1);
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
