package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One date ("yyyy-MM-dd") of the agent's availability: its slots of a quarter of an hour from
 * midnight on.
 */
public class Day implements Serializable {
    private String date;
    private ArrayList<Slot> slots;

    public String getDate() {
        return date;
    }

    public ArrayList<Slot> getSlots() {
        return slots;
    }
}
