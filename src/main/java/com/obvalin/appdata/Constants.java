package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.R;

/**
 * Constants and enums shared across the app.
 */
public class Constants {

    public enum LoginMode {
        NONE, ACCESS_TOKEN, CREDENTIALS
    }

    public enum LaunchScreen {
        SPLASH, LOGIN, FORGOT_PASSWORD
    }

    public enum LoginStatus {
        SUCCESS(0),
        IN_PROGRESS(R.string.signing_in_text),
        FAILED(R.string.error_login_request_unsuccessful_text),
        NO_INTERNET(R.string.not_connected_to_internet_text),
        PLAY_SERVICES_UNAVAILABLE(R.string.error_device_not_supported),
        NO_DEVICE_TOKEN(R.string.waiting_for_device_token_text),
        GPS_DISABLED(R.string.gps_disabled_text),
        WAITING_FOR_LOCATIONS(R.string.waiting_for_location_text);

        private final int messageId;

        LoginStatus(int messageId) {
            this.messageId = messageId;
        }

        public String getMessage(Context context) {
            return messageId == 0 ? "" : Restring.getString(context, messageId);
        }
    }

    public enum StatusDescription {
        NO_INTERNET(R.string.not_connected_to_internet_text);

        private final int messageId;

        StatusDescription(int messageId) {
            this.messageId = messageId;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, messageId);
        }
    }

    public enum FestivalTheme {
        NONE;

        public static FestivalTheme getTheme() {
            return NONE;
        }
    }

    public enum TaskStatus {
        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.color.status_assigned),
        STARTED(1, R.string.started_text, R.string.start_text, R.color.status_started),
        SUCCESSFUL(2, R.string.successful_text, R.string.successful_text, R.color.status_successful),
        FAILED(3, R.string.failed_text, R.string.failed_text, R.color.status_failed),
        ARRIVED(4, R.string.arrived_text, R.string.arrived_text, R.color.status_started),
        UNASSIGNED(6, R.string.unassigned_text, R.string.unassigned_text, R.color.status_assigned),
        ACCEPTED(7, R.string.accepted_text, R.string.accept_text, R.color.status_assigned),
        DECLINED(8, R.string.declined_text, R.string.decline_text, R.color.status_failed),
        CANCELED(9, R.string.canceled_text, R.string.cancel_text, R.color.status_failed),
        ACKNOWLEDGED(10, R.string.acknowledged_text, R.string.acknowledge_text, R.color.status_assigned),
        OK(11, R.string.accepted_text, R.string.ok_text, R.color.status_assigned),
        /**
         * No further step: the next status of a task that is already completed.
         */
        NONE(-1, R.string.done_text, R.string.done_text, R.color.status_successful);

        public final int value;
        /**
         * The status as a state ("Started"); the same as passiveResourceId.
         */
        public final int text;
        public final int passiveResourceId;
        /**
         * The action that moves a task to this status ("Start").
         */
        public final int activeResourceId;
        public final int colorResourceId;

        TaskStatus(int value, int text, int activeText, int colorResourceId) {
            this.value = value;
            this.text = text;
            this.passiveResourceId = text;
            this.activeResourceId = activeText;
            this.colorResourceId = colorResourceId;
        }

        /**
         * The name of the action that moves a task to this status.
         */
        public String getActive(Context context) {
            return Restring.getString(context, activeResourceId);
        }

        public static TaskStatus get(int value) {
            for (TaskStatus status : values()) {
                if (status.value == value)
                    return status;
            }
            return null;
        }
    }

    public enum TaskType {
        PICK_UP(0, R.string.pickup_text),
        DELIVERY(1, R.string.delivery_text),
        APPOINTMENT(2, R.string.appointment_text),
        MOBILE_WORKFORCE(3, R.string.workforce_text);

        public final int value;
        public final int text;

        TaskType(int value, int text) {
            this.value = value;
            this.text = text;
        }

        public static TaskType get(int value) {
            for (TaskType type : values()) {
                if (type.value == value)
                    return type;
            }
            return DELIVERY;
        }
    }

    public enum TaskSortingFilter {
        DEFAULT(0);

        public final int code;

        TaskSortingFilter(int code) {
            this.code = code;
        }
    }

    /**
     * Where a task stands in a group of linked tasks, which decides the line drawn beside it.
     */
    public enum TASK_LINKING_STATUS {
        NONE(0), FIRST_TASK(1), LAST_TASK(2), ONLY_TASK(3);

        public final int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }

        public static TASK_LINKING_STATUS getLinkingStatusByValue(int status) {
            for (TASK_LINKING_STATUS linkingStatus : values()) {
                if (linkingStatus.status == status)
                    return linkingStatus;
            }
            return NONE;
        }
    }

    /**
     * The state of an upload or other change to an item (an image, a document, a field) while it
     * talks to the server.
     */
    public enum ActionEvent {
        NONE(0, false),
        LOADING(R.string.loading_text, true),
        UPLOADING(R.string.uploading_text, true),
        UPDATING(R.string.updating_text, true),
        DELETING(R.string.deleting_text, true),
        SUCCESSFUL(0, false),
        SUCCESSFULLY_UPLOADED(0, false),
        FAILED(R.string.failed_text, false);

        private final int messageId;
        /**
         * True while the server has not answered yet; the item must not be changed again meanwhile.
         */
        public final boolean isProcessing;
        public final boolean isIdle;

        ActionEvent(int messageId, boolean isProcessing) {
            this.messageId = messageId;
            this.isProcessing = isProcessing;
            this.isIdle = !isProcessing;
        }

        /**
         * What is going on, such as "Uploading"; empty for the states that need no message.
         */
        public String getMessage(Context context) {
            return messageId == 0 ? "" : Restring.getString(context, messageId);
        }
    }

    /**
     * The kinds of document the bank onboarding takes (Stripe's file purposes, in the order Stripe
     * lists them): each with its label and the id sent for it.
     */
    public enum StripeDocumentType {
        BUSINESS_LOGO(R.string.business_logo, "business_logo"),
        CUSTOMER_SIGNATURE(R.string.customer_signature, "customer_signature"),
        DISPUTE_EVIDENCE(R.string.dispute_evidence, "dispute_evidence"),
        IDENTITY_DOCUMENT(R.string.identity_document, "identity_document"),
        PCI_DOCUMENT(R.string.pci_document, "pci_document"),
        TAX_DOCUMENT_USER_UPLOAD(R.string.tax_document, "tax_document_user_upload");

        public final int label;
        public final String id;

        StripeDocumentType(int label, String id) {
            this.label = label;
            this.id = id;
        }
    }

    /**
     * The fields of the bank onboarding form, each by the name it is sent under.
     */
    public enum StripeField {
        ACCOUNT_HOLDER_NAME("account_holder_name"),
        ROUTING_NUMBER("routing_number"),
        ACCOUNT_NUMBER("account_number"),
        DOCUMENT("document_type");

        public final String id;

        StripeField(String id) {
            this.id = id;
        }
    }

    /**
     * The fleet's locationModeType values: in FOREGROUND_MODE locations are taken only while the
     * app is open; in any other mode a background service takes them.
     */
    public static final class LocationMode {
        public static final int FOREGROUND_MODE = 1;

        private LocationMode() {
        }
    }

    /**
     * The state of a slot of the agent's schedule; a selected slot is one the agent has tapped on
     * the edit screen, which a save turns to the other state. Each has its slot colour and centre
     * image.
     */
    public enum AvailableStatus {
        UNAVAILABLE(0, R.drawable.unavailable_slot, 0),
        AVAILABLE(1, R.drawable.available_slot, 0),
        BUSY(2, R.drawable.busy_slot, R.drawable.ic_icon_lock_field),
        AVAILABLE_SELECTED(3, R.drawable.unavailable_slot, R.drawable.white_oval_stroke),
        UNAVAILABLE_SELECTED(4, R.drawable.available_slot, R.drawable.white_oval_stroke);

        public final int status;
        public final int background;
        public final int centreImageBackground;

        AvailableStatus(int status, int background, int centreImageBackground) {
            this.status = status;
            this.background = background;
            this.centreImageBackground = centreImageBackground;
        }

        public static AvailableStatus getStatusByCode(int status) {
            for (AvailableStatus availableStatus : values()) {
                if (availableStatus.status == status)
                    return availableStatus;
            }
            return null;
        }
    }

    /**
     * How a task is linked to others (a task's related_job_type); SINGLE is a task on its own.
     */
    public enum RelatedTaskType {
        SINGLE(0);

        public final int value;

        RelatedTaskType(int value) {
            this.value = value;
        }
    }

    /**
     * The folders, under the app's own folder, that downloaded files of each kind go into.
     */
    public enum FileType {
        DOCUMENTS("Documents"),
        AUDIO_FILE("Audio");

        public final String directory;

        FileType(String directory) {
            this.directory = directory;
        }
    }
}
