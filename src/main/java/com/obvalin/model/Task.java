package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A delivery task assigned to the agent.
 */
public class Task implements Parcelable {
    private String job_id;
    private int job_status;
    private int job_type;
    protected String job_time;
    private String customerName;
    private String jobAddress;
    private boolean is_taxi_task;
    private int vertical;
    private int moreTaskCount;
    private int linkedLineStatus;
    private boolean isRoutedTask;
    private boolean isFilterEnabled;
    private int routeNumber;
    private int parentRouteNumber;
    private String route_id;
    private boolean isLastRouteTask;
    private int related_job_count;
    private ArrayList<Integer> related_job_indexes;
    private boolean isDeliveryDisable;
    private Fields fields;

    public String getJob_id() {
        return job_id;
    }

    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.get(job_status);
    }

    public int getTaskStatusDescription() {
        return getTaskStatus().text;
    }

    public Constants.TaskType getTaskType() {
        return Constants.TaskType.get(job_type);
    }

    public String getTaskTypeText(Context context) {
        return Restring.getString(context, getTaskType().text);
    }

    /**
     * The task's time in the fleet's time format; the server sends "yyyy-MM-dd HH:mm:ss".
     */
    public String getTimeOfTask(Context context) {
        try {
            return new SimpleDateFormat(Dependencies.getTimeFormat(context), Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(job_time));
        } catch (Exception e) {
            return Utils.assign(job_time);
        }
    }

    public String getCustomerName() {
        return Utils.assign(customerName);
    }

    public String getJobAddress() {
        return Utils.assign(jobAddress);
    }

    public boolean isTaxiTask() {
        return is_taxi_task;
    }

    public boolean isInProgress() {
        Constants.TaskStatus status = getTaskStatus();
        return status == Constants.TaskStatus.STARTED || status == Constants.TaskStatus.ARRIVED;
    }

    public boolean isCompleted() {
        Constants.TaskStatus status = getTaskStatus();
        return status == Constants.TaskStatus.SUCCESSFUL || status == Constants.TaskStatus.FAILED
                || status == Constants.TaskStatus.CANCELED || status == Constants.TaskStatus.DECLINED;
    }

    public int getVertical() {
        return vertical;
    }

    public int getMoreTaskCount() {
        return moreTaskCount;
    }

    public int getLinkedLineStatus() {
        return linkedLineStatus;
    }

    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linkedLineStatus = linkedLineStatus;
    }

    public int getLinkedStatus() {
        return linkedLineStatus;
    }

    public boolean isRoutedTask() {
        return isRoutedTask;
    }

    public boolean getIsFilterEnabled() {
        return isFilterEnabled;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public int getParentRouteNumber() {
        return parentRouteNumber;
    }

    public String getRoute_id() {
        return route_id;
    }

    public boolean getIsLastRouteTask() {
        return isLastRouteTask;
    }

    public int getRelated_job_count() {
        return related_job_count;
    }

    public ArrayList<Integer> getRelated_job_indexes() {
        return related_job_indexes;
    }

    public boolean isDeliveryDisable() {
        return isDeliveryDisable;
    }

    public Fields getFields() {
        return fields;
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
