package com.obvalin.model;

import java.util.ArrayList;

/**
 * The small answers of the task and sign-up calls: the id the server gave an added item, the job
 * a status change is waiting for, the news that the task is gone, or the agent just signed up.
 */
public class UniversalPojo {
    private String insertedID;
    private String job_id;
    private boolean isJobRemoved;
    private String access_token;
    private FleetInfo fleetInfo;
    private int registration_status;
    private String fleet_image;
    private ArrayList<String> teams;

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

    /**
     * The token of an agent just signed up.
     */
    public String getAccessToken() {
        return access_token;
    }

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public int getRegistrationStatus() {
        return registration_status;
    }

    /**
     * The address of the agent's profile picture just uploaded.
     */
    public String getFleetImage() {
        return fleet_image;
    }

    /**
     * The fleet's teams an agent can join at sign-up.
     */
    public ArrayList<String> getTeams() {
        return teams;
    }
}
