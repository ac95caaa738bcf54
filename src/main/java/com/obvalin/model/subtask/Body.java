package com.obvalin.model.subtask;

import com.obvalin.utility.Utils;

/**
 * A cell of a table custom field. A location cell's value is a Location in JSON, and loc its
 * address as text.
 */
public class Body {
    private String data;
    private String loc;
    private int editable;
    private transient int position;
    private transient String updatedValue;

    /**
     * The cell's value, whatever the type of its column.
     */
    public String getVal(String type) {
        return Utils.assign(data);
    }

    public void setVal(String data) {
        this.data = data;
    }

    public String getLoc() {
        return loc;
    }

    public boolean isEditable() {
        return editable == 1;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }
}
