package com.obvalin.model;

/**
 * One box of a checklist custom field; the field's value is the JSON list of these.
 */
public class CustomFieldCheckListItem {
    private String value;
    private boolean check;

    public String getValue() {
        return value;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = Boolean.parseBoolean(check);
    }
}
