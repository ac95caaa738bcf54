/*
 * Holds one task row of the earnings list, giving its status as a Constants.TaskStatus and never
 * handing back a null list of formula fields. The object passes between Android components inside
 * a Parcel as one Gson JSON string. writeToParcel writes the whole object, including the
 * linkedLineStatus set on the device. CREATOR parses that string back, so both sides must keep the
 * same fields.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * A completed task in the earnings list, with what it earned, item by item.
 */
public class WeekTask implements Parcelable {
    private String job_id;
    private String order_id;
    private String job_type;
    private String job_status;
    private String time;
    private String date;
    private String total;
    private String distance;
    private String duration;
    private ArrayList<JobEarningsReport.FormulaField> formula_fields;
    private int linkedLineStatus;

    public String getJob_id() {
        return job_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getJob_type() {
        return job_type;
    }

    /**
     * The status is held as text, so it is turned into an int by Utils.toInt before the lookup in
     * Constants.TaskStatus.
     */
    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.get(Utils.toInt(job_status));
    }

    /**
     * Gives the text field of the status that getTaskStatus finds, so each call repeats that
     * lookup.
     */
    public int getTaskStatusDescription() {
        return getTaskStatus().text;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getTotal() {
        return total;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public ArrayList<JobEarningsReport.FormulaField> getFormula_fields() {
        // A missing list comes back as a new empty list on each call, so callers can loop without
        // a null check; adding to that list does not store anything in the task.
        return formula_fields == null ? new ArrayList<>() : formula_fields;
    }

    public int getLinkedLineStatus() {
        return linkedLineStatus;
    }

    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linkedLineStatus = linkedLineStatus;
    }

    /**
     * Returns the same field as getLinkedLineStatus.
     */
    public int getLinkedStatus() {
        return linkedLineStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only this one JSON string is written, so createFromParcel must read exactly one string
        // back.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<WeekTask> CREATOR = new Creator<WeekTask>() {
        @Override
        public WeekTask createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), WeekTask.class);
        }

        @Override
        public WeekTask[] newArray(int size) {
            return new WeekTask[size];
        }
    };
}
