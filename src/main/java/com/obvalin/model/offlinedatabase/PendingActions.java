/*
 * Stores one status change made offline as a Realm row: the job, the status it should move to, an
 * optional reason, when it was made and where. Latitude, longitude and time are kept as text.
 * Realm manages objects of this class, so a managed one is changed only inside a write
 * transaction.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A status change made offline, kept until a sync sends it.
 */
public class PendingActions extends RealmObject {
    private String jobId;
    /**
     * A status code number, the one the task should move to once the change is sent.
     */
    private int intendedStatus;
    private String reason;
    private String timeStamp;
    private String latitude;
    private String longitude;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getIntendedStatus() {
        return intendedStatus;
    }

    public void setIntendedStatus(int intendedStatus) {
        this.intendedStatus = intendedStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
