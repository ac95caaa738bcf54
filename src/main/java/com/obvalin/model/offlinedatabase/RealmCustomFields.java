package com.obvalin.model.offlinedatabase;

import com.obvalin.retrofit2.CommonParamJson;
import com.obvalin.utility.Utils;

import io.realm.RealmObject;

/**
 * A file or value of a custom field, an image or a signature added or deleted offline, kept until a sync sends it (type says which). A child of a conditional field links its parent.
 */
public class RealmCustomFields extends RealmObject {
    private String jobId;
    private String type;
    private String data;
    private String insertId;
    private String serverInsertId;
    private String caption;
    private String label;
    private String parentLabel;
    private String childLabel;
    private String data_type;
    private int conditionalLevel;
    private RealmCustomFields parentCustomField;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getInsertId() {
        return insertId;
    }

    public void setInsertId(String insertId) {
        this.insertId = insertId;
    }

    public String getServerInsertId() {
        return serverInsertId;
    }

    public void setServerInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public void setChildLabel(String childLabel) {
        this.childLabel = childLabel;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public int getConditionalLevel() {
        return conditionalLevel;
    }

    public void setConditionalLevel(int conditionalLevel) {
        this.conditionalLevel = conditionalLevel;
    }

    public RealmCustomFields getParentCustomField() {
        return parentCustomField;
    }

    public void setParentCustomField(RealmCustomFields parentCustomField) {
        this.parentCustomField = parentCustomField;
    }

    /**
     * Writes the value into a request under the field's label; a child of a conditional field
     * goes under its parent's label with its own as child_label, as CustomField does.
     */
    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder params, String value) {
        params.add("label", Utils.assign(parentLabel, label));
        if (Utils.hasData(parentLabel))
            params.add("child_label", label);
        return params.add("data", value);
    }
}
