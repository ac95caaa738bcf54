/*
 * Carries a fleet list and an optional popup; only the fleet list can be replaced after it is
 * built.
 */
package com.obvalin.model;

import java.util.ArrayList;

public class LoginData {
    private ArrayList<FleetInfo> fleetInfo;
    private Popup popup;

    public ArrayList<FleetInfo> getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(ArrayList<FleetInfo> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public Popup getPopup() {
        return popup;
    }
}
