package com.obvalin.appdata;

/**
 * Names of the settings the agent can switch on the device.
 */
public class Keys {

    public static class Setting {
        public static final String TRAFFIC_ON_MAP = "traffic_on_map";
    }
}
