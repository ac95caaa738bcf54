package com.obvalin.model;

/**
 * Where a job lies, as the heat map draws it.
 */
public class JobLocation {
    private String job_latitude;
    private String job_longitude;

    public String getJob_latitude() {
        return job_latitude;
    }

    public String getJob_longitude() {
        return job_longitude;
    }
}
