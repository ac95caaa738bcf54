package com.obvalin.model;

/**
 * One of the optional steps the fleet sets for a task, named by its label: "notes", "barcode",
 * "images", "images_caption", "signature", "confirm" (ask before a status change), "slider"
 * (change status with a slider instead of a button), "arrived" (a status between start and
 * success) and "accept" (the agent accepts the task before starting it). value 1 shows the step,
 * required 1 makes it mandatory.
 */
public class AppOptionalField {
    private String label;
    private int value;
    private int required;

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public boolean isShow() {
        return value == 1;
    }

    public boolean isMandatory() {
        return required == 1;
    }
}
