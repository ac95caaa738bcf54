package com.obvalin.model.availability;

/**
 * A date of the schedule's header, as shown.
 */
public class DateData {
    private final String date;

    public DateData(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
