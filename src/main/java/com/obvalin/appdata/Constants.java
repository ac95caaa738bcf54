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
        ASSIGNED(0),
        STARTED(1),
        SUCCESSFUL(2),
        FAILED(3),
        ARRIVED(4),
        UNASSIGNED(6),
        ACCEPTED(7),
        DECLINED(8),
        CANCELED(9);

        public final int value;

        TaskStatus(int value) {
            this.value = value;
        }

        public static TaskStatus get(int value) {
            for (TaskStatus status : values()) {
                if (status.value == value)
                    return status;
            }
            return null;
        }
    }
}
