package com.obvalin.model;

/**
 * One of the fleet's preset reasons for cancelling or failing a task, as offered in a list where
 * the agent checks one.
 */
public class CancelReason {
    private String reason;
    private boolean isChecked;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
