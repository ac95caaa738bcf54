package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;

/**
 * A delivery task assigned to the agent.
 */
public class Task implements Parcelable {
    private int job_id;
    private int job_status;
    private boolean is_taxi_task;

    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.get(job_status);
    }

    public boolean isTaxiTask() {
        return is_taxi_task;
    }

    public boolean isInProgress() {
        Constants.TaskStatus status = getTaskStatus();
        return status == Constants.TaskStatus.STARTED || status == Constants.TaskStatus.ARRIVED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), Task.class);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
