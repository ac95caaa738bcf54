package com.obvalin.model.availability;

import java.util.ArrayList;

/**
 * The agent's availability for the days asked for, and whether the agent may edit it.
 */
public class AvailabilityData {
    private boolean isEdit;
    private ArrayList<Day> days;

    public boolean isEdit() {
        return isEdit;
    }

    public ArrayList<Day> getDays() {
        return days;
    }
}
