/*
 * Server popup content with getters only: a title, text, an app link and a force flag kept as a
 * string.
 */
package com.obvalin.model;

public class Popup {
    private String title;
    private String text;
    private String app_url;
    private String is_force;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getApp_url() {
        return app_url;
    }

    public String getIs_force() {
        return is_force;
    }
}
