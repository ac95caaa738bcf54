/*
 * Names the numeric status codes that requests report, with 0 for a network failure, and finds the
 * status that matches a given code.
 */
package com.obvalin.appdata;

/**
 * Status codes that the server and the network layer report.
 */
public class Codes {

    public enum StatusCode {
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(201),
        PARAMETER_MISSING(100),
        INVALID_ACCESS_TOKEN(101),
        BILLING_PLAN_EXPIRED(102),
        ERROR_IN_EXECUTION(404),
        TASK_DELETED(103),
        PICK_UP_INCOMPLETE(104),
        REQUEST_ERROR(400),
        /**
         * AppManager checks a failed request's code against this value to decide whether the
         * task's work is kept on the device.
         */
        NETWORK_ERROR(0);

        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Scans the constants in order; an unlisted code such as 500 yields null, so callers must
         * check for null.
         */
        public static StatusCode get(int statusCode) {
            for (StatusCode code : values()) {
                if (code.statusCode == statusCode)
                    return code;
            }
            return null;
        }
    }
}
