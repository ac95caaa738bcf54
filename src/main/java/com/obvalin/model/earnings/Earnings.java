package com.obvalin.model.earnings;

import java.util.ArrayList;

/**
 * A page of the weekly earnings report: the week's total, each day's total, the tasks in groups,
 * and the offset of the next page (-1 when there is none).
 */
public class Earnings {
    private String week_total;
    private int offset;
    private ArrayList<ArrayList<WeekTask>> week_tasks;
    private ArrayList<WeekReport> week_report;

    public String getWeek_total() {
        return week_total;
    }

    public int getOffset() {
        return offset;
    }

    public ArrayList<ArrayList<WeekTask>> getWeek_tasks() {
        return week_tasks;
    }

    public ArrayList<WeekReport> getWeek_report() {
        return week_report;
    }
}
