package com.obvalin.model.earnings;

/**
 * A day of the week's bar graph: its initial, its day of the month and what it earned.
 */
public class WeekReport {
    private String day;
    private String date;
    private double total;

    public String getDay() {
        return day;
    }

    public String getDate() {
        return date;
    }

    public double getTotal() {
        return total;
    }
}
