package com.obvalin.model;

/**
 * A web page that the fleet adds to the agent's menu.
 */
public class SideMenu {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
