/*
 * Holds the fields of a task push, filled in by Gson from its JSON. To pass it between components,
 * it writes itself into a Parcel as one JSON string and reads itself back the same way. The date
 * and time getters parse job_time with the server's pattern and reformat it with the fleet's
 * pattern. If that fails, they return job_time unchanged.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A push about a task, carried by the notification's buttons.
 */
public class AppNotification implements Parcelable {
    private int job_id;
    private int flag;
    private int job_type;
    private String job_time;
    private String cust_name;
    private String address;
    private int registration_status;
    private String admin_action_message;

    public int getJob_id() {
        return job_id;
    }

    /**
     * What happened to the task; 4 means it was deleted.
     */
    public int getFlag() {
        return flag;
    }

    public Constants.TaskType getJob_type() {
        // The raw job_type number is converted through Constants.TaskType.get each time this is
        // called, not when the object is built.
        return Constants.TaskType.get(job_type);
    }

    public String getCust_name() {
        return Utils.assign(cust_name);
    }

    public String getAddress() {
        return Utils.assign(address);
    }

    /**
     * The agent's sign-up state after the fleet reviewed it, with the fleet's word on it.
     */
    public int getRegistration_status() {
        return registration_status;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    /**
     * The task's day in the fleet's date format; the server sends "yyyy-MM-dd HH:mm:ss".
     */
    public String getDate(Context context) {
        return format(Dependencies.getDateFormat(context));
    }

    public String getTime(Context context) {
        return format(Dependencies.getTimeFormat(context));
    }

    private String format(String pattern) {
        try {
            // Both formatters use Locale.ENGLISH, so parsing the server string and printing month
            // or day names do not depend on the device's language.
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(job_time));
        } catch (Exception e) {
            // A null or unparsable job_time, or a bad fleet pattern, ends up here. The caller then
            // gets job_time as passed through Utils.assign, not formatted text.
            return Utils.assign(job_time);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object is written as one JSON string, and createFromParcel reads exactly one
        // string back. The two methods must stay symmetric, or the rebuilt notification will lose
        // its fields.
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
