package com.obvalin.model.userdata;

import java.util.HashMap;

/**
 * The fleet's rules keyed by action type, as stored on the device.
 */
public class RuleDefinationLocal {
    private HashMap<Integer, RuleDefinition> mapActionType;

    public HashMap<Integer, RuleDefinition> getMapActionType() {
        return mapActionType;
    }

    public void setMapActionType(HashMap<Integer, RuleDefinition> mapActionType) {
        this.mapActionType = mapActionType;
    }
}
