package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * One file of an image or document custom field, with the state of its upload.
 */
public class ImageListItem {
    private String imageUrl;
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public ImageListItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }
}
