package com.obvalin.model;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

/**
 * An image added to a task, with its caption and the state of its upload.
 */
public class AddImageItem {
    private String id = "";
    private String image;
    private String caption;
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    /**
     * A new image, before its upload.
     */
    public AddImageItem() {
    }

    /**
     * An image already in the task's history, uploaded.
     */
    public AddImageItem(TaskHistory taskHistory) {
        this.id = Utils.assign(taskHistory.getId());
        this.image = taskHistory.getDescription();
        this.caption = taskHistory.getExtra_fields();
        this.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    /**
     * The history id the server gave the image; empty until the upload is done.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = Utils.assign(id);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCaption() {
        return Utils.assign(caption);
    }

    public void setCaptions(String caption) {
        this.caption = caption;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }

    /**
     * The "image_added" history entry for this image.
     */
    public TaskHistory toTaskHistory() {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("image_added");
        taskHistory.setDescription(image);
        taskHistory.setExtra_fields(caption);
        return taskHistory;
    }
}
