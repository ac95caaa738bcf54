package com.obvalin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks offered to the agent, in groups of linked tasks.
 */
public class NewTaskData {
    private ArrayList<List<NewTask>> newTasks;

    public ArrayList<List<NewTask>> getNewTasks() {
        return newTasks;
    }

    public void setNewTasks(ArrayList<List<NewTask>> newTasks) {
        this.newTasks = newTasks;
    }
}
