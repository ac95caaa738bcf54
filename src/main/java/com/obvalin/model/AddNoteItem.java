package com.obvalin.model;

import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.utility.Utils;

/**
 * A note row on the task screen: either one read from the task's history, or a new empty one that
 * the agent is about to type.
 */
public class AddNoteItem {
    private String id;
    private String note;
    private boolean isEditable;

    /**
     * A new note, not yet saved; it can be edited.
     */
    public AddNoteItem(String note) {
        this.note = Utils.assign(note);
        this.isEditable = true;
    }

    /**
     * A saved note; it can be changed only while the screen's task can still be worked on.
     */
    public AddNoteItem(TaskHistory taskHistory, TaskDetailsActivity activity) {
        this.id = taskHistory.getId();
        this.note = Utils.assign(taskHistory.getDescription());
        Task task = activity.getCurrentTask();
        this.isEditable = task != null && task.isEditable();
    }

    /**
     * The history id of a saved note, null for a new one.
     */
    public String getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public boolean isEditable() {
        return isEditable;
    }
}
