/*
 * Holds two lists of task groups, routed tasks apart from the rest; fields are only read here,
 * never set.
 */
package com.obvalin.model;

import java.util.List;

public class FullDayTaskData {
    private List<List<Task>> routed_tasks;
    private List<List<Task>> data;

    public List<List<Task>> getRouted_tasks() {
        return routed_tasks;
    }

    public List<List<Task>> getData() {
        return data;
    }
}
