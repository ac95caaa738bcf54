package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * A task the agent made, as the list of created tasks shows it.
 */
public class TaskCreated {
    private String job_id;
    private int job_type;
    private String date;
    private String endDate;
    private String name;
    private String address;
    private int linkedStatus;

    public String getJob_id() {
        return job_id;
    }

    public Constants.TaskType getTaskType() {
        return Constants.TaskType.get(job_type);
    }

    /**
     * The start, "yyyy-MM-dd HH:mm:ss".
     */
    public String getDate() {
        return date;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }
}
