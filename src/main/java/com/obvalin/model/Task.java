package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A delivery task assigned to the agent.
 */
public class Task implements Parcelable {
    private String job_id;
    private String job_status;
    private int job_type;
    protected String job_time;
    private String customerName;
    private String phoneNumber;
    private String jobAddress;
    private String job_latitude;
    private String job_longitude;
    private String job_description;
    private String order_id;
    private String job_capacity;
    private String barcode;
    private int barcodeVerified;
    private String created_by;
    private boolean isAdminTask;
    private boolean isMaskingEnabled;
    private boolean isRatingAndCommentEnable;
    private boolean isOtpNotVerified;
    private boolean isHideCancelOption;
    private boolean isHideFailedOption;
    private int successful_radius;
    private String driver_job_total;
    private String customer_job_total;
    private float customer_rating;
    private int related_job_type;
    private String pickup_delivery_relationship;
    private String pickup_job_id;
    private String delivery_job_id;
    private ArrayList<AppOptionalField> app_optional_fields;
    private ResponsiveList<TaskHistory> task_history;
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

    /**
     * The status value as the server sends it, such as "1" for STARTED.
     */
    public String getJob_status() {
        return job_status;
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.get(Utils.toInt(job_status));
    }

    /**
     * The status the positive action (button or slider) moves the task to:
     * an assigned task is accepted first when the fleet asks for acceptance (the "accept" optional
     * field), else started; an accepted or acknowledged task is started; a started one arrives when
     * the task has the arrive step, else it is completed; an arrived one is completed. A completed
     * task has no next step (NONE, value -1).
     */
    public Constants.TaskStatus getNextPositiveStatus() {
        Constants.TaskStatus status = getTaskStatus();
        if (status == null)
            return Constants.TaskStatus.NONE;
        switch (status) {
            case UNASSIGNED:
            case ASSIGNED:
                return getAcceptOptionalFieldValue() == 1 ? Constants.TaskStatus.ACCEPTED : Constants.TaskStatus.STARTED;
            case ACCEPTED:
            case ACKNOWLEDGED:
            case OK:
                return Constants.TaskStatus.STARTED;
            case STARTED:
                return hasArriveOption() ? Constants.TaskStatus.ARRIVED : Constants.TaskStatus.SUCCESSFUL;
            case ARRIVED:
                return Constants.TaskStatus.SUCCESSFUL;
            default:
                return Constants.TaskStatus.NONE;
        }
    }

    /**
     * The status the negative action moves the task to: an assigned task that must be accepted is
     * declined; a task not yet worked on (before the start, or started but not yet arrived) is
     * canceled; a task being worked on (see isEditable) is failed. A completed task has none
     * (NONE, value -1).
     */
    public Constants.TaskStatus getNextNegativeStatus() {
        Constants.TaskStatus status = getTaskStatus();
        if (status == null)
            return Constants.TaskStatus.NONE;
        switch (status) {
            case UNASSIGNED:
            case ASSIGNED:
                return getAcceptOptionalFieldValue() == 1 ? Constants.TaskStatus.DECLINED : Constants.TaskStatus.CANCELED;
            case ACCEPTED:
            case ACKNOWLEDGED:
            case OK:
                return Constants.TaskStatus.CANCELED;
            case STARTED:
            case ARRIVED:
                return isEditable() ? Constants.TaskStatus.FAILED : Constants.TaskStatus.CANCELED;
            default:
                return Constants.TaskStatus.NONE;
        }
    }

    public boolean isNextStatusIsStart() {
        return getNextPositiveStatus() == Constants.TaskStatus.STARTED;
    }

    /**
     * Whether the negative action is offered: declining always is; canceling unless the task hides
     * its cancel option; failing unless it hides its failed option.
     */
    public boolean isNegativeButtonEnable() {
        Constants.TaskStatus next = getNextNegativeStatus();
        if (next == Constants.TaskStatus.DECLINED)
            return true;
        if (next == Constants.TaskStatus.CANCELED)
            return !isHideCancelOption;
        if (next == Constants.TaskStatus.FAILED)
            return !isHideFailedOption;
        return false;
    }

    public boolean isHideCancelOption() {
        return isHideCancelOption;
    }

    public boolean isHideFailedOption() {
        return isHideFailedOption;
    }

    public int getTaskStatusDescription() {
        return getTaskStatus().text;
    }

    public Constants.TaskType getTaskType() {
        return Constants.TaskType.get(job_type);
    }

    /**
     * The task's day, without its time.
     */
    public Date getOnlyDateOfTask(Context context) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(job_time);
        } catch (Exception e) {
            return new Date();
        }
    }

    public String getTaskTypeText(Context context) {
        return Restring.getString(context, getTaskType().text);
    }

    /**
     * The task's time in the fleet's time format; the server sends "yyyy-MM-dd HH:mm:ss".
     */
    /**
     * The task's day, "yyyy-MM-dd".
     */
    public String getDateAsString() {
        return Utils.assign(job_time).split(" ")[0];
    }

    /**
     * The task's time in the fleet's date-and-time format, as tasks are ordered by it.
     */
    public String getTimeOfTaskForSorting(Context context) {
        try {
            return new SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(job_time));
        } catch (Exception e) {
            return Utils.assign(job_time);
        }
    }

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

    public String getPhoneNumber() {
        return Utils.assign(phoneNumber);
    }

    public String getJobAddress() {
        return Utils.assign(jobAddress);
    }

    public LatLng getLatLng() {
        if (Utils.isEmpty(job_latitude) || Utils.isEmpty(job_longitude))
            return null;
        return new LatLng(Double.parseDouble(job_latitude), Double.parseDouble(job_longitude));
    }

    /**
     * The map marker of the task: pickups, deliveries and other tasks each have their own.
     */
    public int getMarkerIcon() {
        switch (getTaskType()) {
            case PICK_UP:
                return R.drawable.ic_marker_pickup;
            case DELIVERY:
                return R.drawable.ic_marker_delivery;
            default:
                return R.drawable.ic_marker_task;
        }
    }

    public String getJob_description() {
        return job_description;
    }

    public String getOrder_id() {
        return order_id;
    }

    /**
     * The load the task takes up in the agent's vehicle; "0" when it takes none.
     */
    public String getJob_capacity() {
        return job_capacity;
    }

    /**
     * The barcode of the task's parcel, which the agent may have to scan at delivery.
     */
    public String getBarcode() {
        return barcode;
    }

    /**
     * 1 once the scanned barcode matched the task's barcode.
     */
    public int getBarcodeVerified() {
        return barcodeVerified;
    }

    public void setBarcodeVerified(int barcodeVerified) {
        this.barcodeVerified = barcodeVerified;
    }

    public boolean isBarcodeVerified() {
        return barcodeVerified == 1;
    }

    /**
     * Where the task was created, as the server's number (such as "4" or "7" for orders of a
     * store, which have a chat with the customer).
     */
    public String getCreated_by() {
        return created_by;
    }

    /**
     * True for a task the fleet created for its customer (not one the agent made).
     */
    public boolean isAdminTask() {
        return isAdminTask;
    }

    /**
     * True when the customer's number is hidden: calls go through the server, texts are not
     * offered.
     */
    public boolean hasMasking() {
        return isMaskingEnabled;
    }

    public boolean isRatingAndCommentEnable() {
        return isRatingAndCommentEnable;
    }

    /**
     * True while the customer's OTP still has to be checked before the fleet's OTP status.
     */
    public boolean isOtpNotVerified() {
        return isOtpNotVerified;
    }

    /**
     * Sets the server's "OTP not verified" flag: 0 once the customer's OTP was verified, 1 while
     * it is still due.
     */
    public void setOtpVerified(int otpNotVerified) {
        this.isOtpNotVerified = otpNotVerified != 0;
    }

    /**
     * How near the task's address, in metres, the agent must be to complete it; 0 for anywhere.
     */
    public int getSuccessFulRadius() {
        return successful_radius;
    }

    /**
     * The agent's earnings for the task; null when the fleet shows none.
     */
    public String getDriverJobTotal() {
        return driver_job_total;
    }

    public void setDriver_job_total(String driver_job_total) {
        this.driver_job_total = driver_job_total;
    }

    /**
     * What the customer pays for the task; null when the fleet shows none.
     */
    public String getCustomerJobTotal() {
        return customer_job_total;
    }

    public float getCustomer_rating() {
        return customer_rating;
    }

    /**
     * The agent's rating of the customer.
     */
    public float getCustomerRating() {
        return customer_rating;
    }

    public void setCustomerRating(float customerRating) {
        this.customer_rating = customerRating;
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

    public boolean isSuccessful() {
        return getTaskStatus() == Constants.TaskStatus.SUCCESSFUL;
    }

    /**
     * True while the agent works on the task at its address, when notes, images, barcodes and the
     * signature can be added: once arrived, or once started when the task has no arrive step.
     */
    public boolean isEditable() {
        Constants.TaskStatus status = getTaskStatus();
        return status == Constants.TaskStatus.ARRIVED
                || status == Constants.TaskStatus.STARTED && !hasArriveOption();
    }

    /**
     * The optional step of the task with this label (see AppOptionalField), or null when the
     * task has none.
     */
    public AppOptionalField getAppOptionalField(String label) {
        if (app_optional_fields != null) {
            for (AppOptionalField field : app_optional_fields) {
                if (field != null && field.getLabel() != null && field.getLabel().equalsIgnoreCase(label))
                    return field;
            }
        }
        return null;
    }

    /**
     * True when the task has the optional step and shows it.
     */
    public boolean hasAppOptionalField(String label) {
        AppOptionalField field = getAppOptionalField(label);
        return field != null && field.isShow();
    }

    /**
     * The value of the "accept" optional step: 1 when the agent must accept the task before
     * starting it.
     */
    public int getAcceptOptionalFieldValue() {
        AppOptionalField field = getAppOptionalField("accept");
        return field == null ? 0 : field.getValue();
    }

    public boolean hasNotes() {
        return hasAppOptionalField("notes");
    }

    public boolean hasBarcode() {
        return hasAppOptionalField("barcode");
    }

    public boolean hasImages() {
        return hasAppOptionalField("images");
    }

    public boolean hasSignature() {
        return hasAppOptionalField("signature");
    }

    /**
     * True when the status is changed with a slider rather than a button.
     */
    public boolean hasSliders() {
        return hasAppOptionalField("slider");
    }

    /**
     * True when the task has the ARRIVED step between STARTED and SUCCESSFUL.
     */
    public boolean hasArriveOption() {
        return hasAppOptionalField("arrived");
    }

    /**
     * True when the fleet bills its customers through the app, so a completed task has an invoice.
     */
    public boolean hasInvoice(Context context) {
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo(context);
        return fleetInfo != null && fleetInfo.getInvoicingModuleStatus() == 1;
    }

    /**
     * A field shows its "required" mark while it is mandatory and still empty.
     */
    public boolean isShowRequired(CustomField customField, boolean isEditTask) {
        return customField.isInComplete();
    }

    /**
     * A field can be changed while the task is worked on, a before-start field also before it
     * starts, and any field on the task's edit screen.
     */
    public boolean isEditable(CustomField customField, boolean isEditTask) {
        return isEditTask || !isCompleted() && (isEditable() || customField.isBeforeStart());
    }

    public boolean hasImagesCaption() {
        return hasAppOptionalField("images_caption");
    }

    public boolean hasCustomFields() {
        return fields != null && Utils.hasData(fields.getCustom_field());
    }

    public boolean hasReferenceImages() {
        return fields != null && Utils.hasData(fields.getRef_images());
    }

    /**
     * The task's history, oldest first; empty when the server sent none.
     */
    public ResponsiveList<TaskHistory> getTask_history() {
        if (task_history == null)
            task_history = new ResponsiveList<>();
        return task_history;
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

    /**
     * How the task is linked to others (Constants.RelatedTaskType).
     */
    public int getRelated_job_type() {
        return related_job_type;
    }

    /**
     * The label of the menu item that opens the linked task: the delivery of a pickup, the pickup
     * of a delivery, or the related tasks when there are more than two.
     */
    public int getRelatedTaskText() {
        if (related_job_count <= 2) {
            if (getTaskType() == Constants.TaskType.PICK_UP)
                return R.string.go_to_delivery;
            if (getTaskType() == Constants.TaskType.DELIVERY)
                return R.string.go_to_pickup;
        }
        return R.string.go_to_related_tasks;
    }

    /**
     * The key the server gives a group of linked pickups and deliveries.
     */
    public String getPickupDeliveryRelationship() {
        return pickup_delivery_relationship;
    }

    /**
     * The job id of the pickup that this delivery is linked to.
     */
    public String getPickupJobId() {
        return pickup_job_id;
    }

    /**
     * True for a delivery linked to a pickup.
     */
    public boolean hasPickup() {
        return getTaskType() == Constants.TaskType.DELIVERY && Utils.hasData(pickup_job_id);
    }

    /**
     * True for a pickup linked to a delivery.
     */
    public boolean hasDelivery() {
        return getTaskType() == Constants.TaskType.PICK_UP && Utils.hasData(delivery_job_id);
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

    /**
     * The task as JSON, as the offline store keeps it.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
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
