package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.retrofit2.CommonParamJson;
import com.obvalin.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A field that the fleet adds to its tasks. The server's value is data; the value entered in the
 * app is fleet_data, and an edit not yet saved is updatedValue. The view that shows the field is
 * its listener.
 */
public class CustomField implements Parcelable {
    private String label;
    private String display_name;
    private String parentLabel;
    private String data_type;
    private String data;
    private String fleet_data;
    private String updatedValue;
    private String required;
    private int is_show = 1;
    private int before_start;
    private boolean needsUpdate;
    private boolean needsSync;
    private String updatedTimestamp;
    private ArrayList<ChildItem> childItemList;
    private ArrayList<Caption> caption;
    private int attribute;
    private String childLabel;
    private int conditionalLevel;
    private int read_only;
    private String expiry_date;
    private transient boolean readableFromProfile;
    private transient CustomField parentCustomField;
    private transient ArrayList<ImageListItem> imageListItems;
    private transient Listener listener;

    public String getLabel() {
        return label;
    }

    /**
     * The name shown for the field: its display name, or its label with underscores as spaces.
     */
    public String getLabelName(Context context) {
        return Utils.assign(display_name, Utils.assign(label).replace('_', ' '));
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

    /**
     * How deep a child of conditional fields the field is: 0 for a field of the task itself.
     */
    public int getConditionalLevel() {
        return conditionalLevel;
    }

    public CustomField getParentCustomField() {
        return parentCustomField;
    }

    public String getData_type() {
        return data_type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFleet_data() {
        return fleet_data;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public boolean isMandatory() {
        return "1".equals(required);
    }

    public boolean isShow() {
        return is_show == 1;
    }

    /**
     * Asked for when the task starts rather than when it is completed.
     */
    public boolean isBeforeStart() {
        return before_start == 1;
    }

    /**
     * A mandatory field that has no value yet.
     */
    public boolean isInComplete() {
        return isMandatory() && Utils.isEmpty(Utils.assign(updatedValue, Utils.assign(fleet_data, data)));
    }

    /**
     * A sign-up field the fleet fills in, which the agent only sees.
     */
    public boolean isReadOnly() {
        return read_only == 1;
    }

    /**
     * A sign-up field the profile shows locked until the agent asks to edit.
     */
    public boolean getReadableFromProfile() {
        return readableFromProfile;
    }

    public void setReadableFromProfile(boolean readableFromProfile) {
        this.readableFromProfile = readableFromProfile;
    }

    /**
     * The day a sign-up document with expiry runs out.
     */
    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public boolean getNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Saved on the device and still to be sent.
     */
    public boolean isNeedsSync() {
        return needsSync;
    }

    public boolean getNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public String getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public ArrayList<ChildItem> getChildItemList() {
        return childItemList == null ? new ArrayList<>() : childItemList;
    }

    /**
     * The captions of the field's images or documents, by address.
     */
    public ArrayList<Caption> getCaption() {
        return caption;
    }

    /**
     * Where an image may be taken from, as ImageUtils.pickImage reads it.
     */
    public int getAttribute() {
        return attribute;
    }

    public ArrayList<ImageListItem> getImageListItems() {
        return imageListItems;
    }

    public void setImageListItems(ArrayList<ImageListItem> imageListItems) {
        this.imageListItems = imageListItems;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The upload or save in progress on the field's view, if any.
     */
    public Constants.ActionEvent getStatus() {
        return listener == null ? null : listener.getStatus();
    }

    public Object getView() {
        return listener == null ? null : listener.getView();
    }

    /**
     * Writes the field's value into a request under its label; a child of a conditional field is
     * sent under its parent's label with its own as child_label.
     */
    public void getParamsAccordingToLevel(JSONObject params, String value) {
        try {
            params.put("label", Utils.assign(parentLabel, label));
            if (Utils.hasData(parentLabel))
                params.put("child_label", label);
            params.put("data", value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder params, String value) {
        params.add("label", Utils.assign(parentLabel, label));
        if (Utils.hasData(parentLabel))
            params.add("child_label", label);
        return params.add("data", value);
    }

    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder params, com.google.gson.JsonArray value) {
        return getParamsAccordingToLevel(params, value.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), CustomField.class);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };

    /**
     * One option of a conditional field, with the fields asked for when it is chosen.
     */
    public static class ChildItem {
        private String value;
        private List<CustomField> items;

        public String getValue() {
            return value;
        }

        public List<CustomField> getItems() {
            return items == null ? new ArrayList<>() : items;
        }
    }

    public static class Caption {
        private String image_url;
        private String caption_data;

        public String getImage_url() {
            return image_url;
        }

        public String getCaption_data() {
            return caption_data;
        }
    }

    /**
     * The view that shows a field.
     */
    public interface Listener {
        View render(CustomField customField);

        View getItemView();

        Constants.ActionEvent getStatus();

        Object getView();

        void reflect(CustomField customField);
    }
}
