package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * The statuses a task went through offline.
 */
public class RealmTaskStatuses extends RealmObject {
    private String taskId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
