package com.obvalin.model;

import java.util.ArrayList;

/**
 * The details of a task beyond its address and time, such as its custom fields.
 */
public class Fields {
    private ArrayList<String> ref_images;
    private boolean verify_barcode_at_delivery;
    private Extras extras;
    private ArrayList<CustomField> custom_field;

    /**
     * The addresses of the images that show the agent what the task is about.
     */
    public ArrayList<String> getRef_images() {
        return ref_images;
    }

    /**
     * True when the task's barcode must be scanned before the task can be completed.
     */
    public boolean getVerify_barcode_at_delivery() {
        return verify_barcode_at_delivery;
    }

    public ArrayList<CustomField> getCustom_field() {
        return custom_field;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }
}
