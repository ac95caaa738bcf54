/*
 * Stores one offline edit of a table custom field as a Realm row. It keeps the job, the table's
 * label, the cell's row and column, the new value and when it was made. Row, column and time are
 * all kept as text, so whatever reads them must parse them back. Managed objects are changed only
 * inside a Realm write transaction.
 */
package com.obvalin.model.subtask;

import io.realm.RealmObject;

/**
 * A table cell changed offline, kept until a sync sends it.
 */
public class RealmSubTasks extends RealmObject {
    private String jobId;
    private String label;
    private String value;
    private String row;
    /**
     * Together with row, locates the one cell of the table named by label whose value changed.
     */
    private String col;
    private String timestamp;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
