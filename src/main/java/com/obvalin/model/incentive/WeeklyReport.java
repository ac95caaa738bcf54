package com.obvalin.model.incentive;

/**
 * A past day of the incentive plan: the tasks completed that day and the incentive they earned.
 */
public class WeeklyReport {
    private String creationDatetime;
    private int taskCompletedToday;
    private double incentives;

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public int getTaskCompletedToday() {
        return taskCompletedToday;
    }

    public double getIncentives() {
        return incentives;
    }
}
