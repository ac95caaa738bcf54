package com.obvalin.model;

/**
 * One entry of a task's history: a status change, or a note, barcode, image or signature added to
 * the task. The type tells which ("state_changed", "text_added", "image_added", ...); the
 * description holds the text, the barcode or the image's address.
 */
public class TaskHistory {
    private String id;
    private String type;
    private String description;
    private String extra_fields;
    private String creation_datetime;
    private String latitude;
    private String longitude;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The caption of an added image.
     */
    public String getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }

    public void setCreation_datetime(String creation_datetime) {
        this.creation_datetime = creation_datetime;
    }
}
