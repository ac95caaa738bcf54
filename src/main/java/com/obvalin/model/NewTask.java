/*
 * Extends Task with the state of an offer the agent answers: countdown values, the parent job and
 * its timer, the push time, and flags for expiry and a dummy entry. getTimeAndDateOfTask reformats
 * the inherited job_time for display.
 */
package com.obvalin.model;

import android.content.Context;

import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A task offered to the agent, who has a limited time to accept or decline it.
 */
public class NewTask extends Task {
    private String m;
    private String accept_button;
    /**
     * Both next-status values only come in with the data; nothing in this class sets them.
     */
    private int nextPositiveStatusNotification;
    private int nextNegativeStatusNotification;
    /**
     * Set by callers through the setter; the class itself never counts down or marks the timer
     * expired.
     */
    private long time_left_in_seconds;
    private long parentJobTimer;
    private long push_time;
    private boolean isTimerExpired;
    private int parentJobID;
    private int just_now;
    private boolean isDummyTask;

    public String getM() {
        return m;
    }

    public String getAccept_button() {
        return accept_button;
    }

    public int getNextPositiveStatusNotification() {
        return nextPositiveStatusNotification;
    }

    public int getNextNegativeStatusNotification() {
        return nextNegativeStatusNotification;
    }

    /**
     * The task's date and time in the fleet's formats.
     */
    public String getTimeAndDateOfTask(Context context) {
        // Parses job_time with the server pattern yyyy-MM-dd HH:mm:ss, then formats it with the
        // fleet's date-and-time pattern; both formatters use English, so month names don't follow
        // the device locale.
        try {
            return new SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(job_time));
        } catch (Exception e) {
            // Any failure, including a null job_time or one in another shape, falls back to the
            // raw value passed through Utils.assign.
            return Utils.assign(job_time);
        }
    }

    public long getTime_left_in_seconds() {
        return time_left_in_seconds;
    }

    public void setTime_left_in_seconds(long time_left_in_seconds) {
        this.time_left_in_seconds = time_left_in_seconds;
    }

    public long getParentJobTimer() {
        return parentJobTimer;
    }

    public void setParentJobTimer(long parentJobTimer) {
        this.parentJobTimer = parentJobTimer;
    }

    public long getPush_time() {
        return push_time;
    }

    public void setPush_time(long push_time) {
        this.push_time = push_time;
    }

    public boolean isTimerExpired() {
        return isTimerExpired;
    }

    public void setTimerExpired(boolean timerExpired) {
        isTimerExpired = timerExpired;
    }

    public int getParentJobID() {
        return parentJobID;
    }

    public void setParentJobID(int parentJobID) {
        this.parentJobID = parentJobID;
    }

    public int getJust_now() {
        return just_now;
    }

    public void setJust_now(int just_now) {
        this.just_now = just_now;
    }

    public boolean isDummyTask() {
        return isDummyTask;
    }

    public void setDummyTask(boolean dummyTask) {
        isDummyTask = dummyTask;
    }
}
