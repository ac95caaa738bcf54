package com.obvalin.model;

/**
 * The task list filters that the agent has chosen.
 */
public class Filters {
    private String keyword;
    private int taskSorting;

    public String getKeyword() {
        return keyword;
    }

    public int getTaskSorting() {
        return taskSorting;
    }
}
