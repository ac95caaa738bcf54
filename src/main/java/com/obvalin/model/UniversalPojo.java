package com.obvalin.model;

/**
 * The small answers of the task calls: the id the server gave an added item, the job a status
 * change is waiting for, or the news that the task is gone.
 */
public class UniversalPojo {
    private String insertedID;
    private String job_id;
    private boolean isJobRemoved;

    /**
     * The history id of the note, image or signature just added.
     */
    public String getInsertedID() {
        return insertedID;
    }

    /**
     * The job a refused status change names, such as the pickup to complete first; null if none.
     */
    public String getJobId() {
        return job_id;
    }

    /**
     * True when the task was deleted or taken from the agent.
     */
    public boolean isJobRemoved() {
        return isJobRemoved;
    }
}
