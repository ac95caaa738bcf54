package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task kept on the device for offline work, as the JSON of the task; pending until a sync has sent its changes.
 */
public class RealmTask extends RealmObject {
    private String taskId;
    private String task;
    private boolean isPending;
    private String pickupDeliveryRelationship;
    private String date;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean isPending) {
        this.isPending = isPending;
    }

    public String getPickupDeliveryRelationship() {
        return pickupDeliveryRelationship;
    }

    public void setPickupDeliveryRelationship(String pickupDeliveryRelationship) {
        this.pickupDeliveryRelationship = pickupDeliveryRelationship;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
