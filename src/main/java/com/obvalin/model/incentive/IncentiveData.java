package com.obvalin.model.incentive;

import java.util.ArrayList;

/**
 * Today's incentive plan (tasks completed, the incentive earned, the next goal and what it pays;
 * no goal left when nextGoal is 0) and the days before.
 */
public class IncentiveData {
    private int taskCompletedToday;
    private double incentives;
    private int nextGoal;
    private double nextIncentive;
    private ArrayList<WeeklyReport> history;

    public int getTaskCompletedToday() {
        return taskCompletedToday;
    }

    public double getIncentives() {
        return incentives;
    }

    public int getNextGoal() {
        return nextGoal;
    }

    public double getNextIncentive() {
        return nextIncentive;
    }

    public ArrayList<WeeklyReport> getHistory() {
        return history == null ? new ArrayList<>() : history;
    }
}
