package com.obvalin.model;

/**
 * A cell of the month calendar: its day, and whether that day belongs to another month.
 */
public class DateInfo {
    private DateItem dateItem;
    private boolean isExtra;

    public DateItem getDateItem() {
        return dateItem;
    }

    public void setDateItem(DateItem dateItem) {
        this.dateItem = dateItem;
    }

    public boolean isExtra() {
        return isExtra;
    }

    public void setIsExtra(boolean isExtra) {
        this.isExtra = isExtra;
    }
}
