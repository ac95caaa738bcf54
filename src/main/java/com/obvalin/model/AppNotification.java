package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A push about a task, carried by the notification's buttons.
 */
public class AppNotification implements Parcelable {
    private int job_id;
    private int flag;

    public int getJob_id() {
        return job_id;
    }

    /**
     * What happened to the task; 4 means it was deleted.
     */
    public int getFlag() {
        return flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        @Override
        public AppNotification createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), AppNotification.class);
        }

        @Override
        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };
}
