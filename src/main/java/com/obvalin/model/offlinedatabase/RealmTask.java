package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task kept on the device for offline work, as the JSON of the task.
 */
public class RealmTask extends RealmObject {
    private String taskId;
    private String task;

    public String getTaskId() {
        return taskId;
    }

    public String getTask() {
        return task;
    }
}
