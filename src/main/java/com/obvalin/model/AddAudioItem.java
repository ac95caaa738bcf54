package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * The clip of an audio custom field (its address, or its local path until uploaded) and the state
 * of its upload.
 */
public class AddAudioItem {
    private String audio;
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public String getaudio() {
        return audio;
    }

    public void setaudio(String audio) {
        this.audio = audio;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }
}
