/*
 * Pairs the image address given at construction with an action event, a server address, a caption
 * and a position; only the address has no setter.
 */
package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * One file of an image or document custom field, with the state of its upload.
 */
public class ImageListItem {
    private String imageUrl;
    /**
     * Starts at NONE, so a new item reports no pending action until setEvent is called.
     */
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;
    private String serverUrl;
    private String caption;
    /**
     * Stays 0 until setPosition is called.
     */
    private int position;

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

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
