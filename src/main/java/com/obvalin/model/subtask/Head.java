package com.obvalin.model.subtask;

/**
 * A column of a table custom field: its label and type ("text", "number", "phone", "location" or
 * "status"), and whether its cells are required and may be edited.
 */
public class Head {
    private String label;
    private String type;
    private int mandatory;
    private int editable;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public boolean isMandatory() {
        return mandatory == 1;
    }

    public boolean isEditable() {
        return editable == 1;
    }
}
