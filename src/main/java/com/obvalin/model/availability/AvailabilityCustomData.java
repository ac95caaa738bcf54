package com.obvalin.model.availability;

import java.util.ArrayList;

/**
 * One cell of the schedule: the slots of one hour of one day.
 */
public class AvailabilityCustomData {
    private final ArrayList<Slot> availabilityCustomDatas;

    public AvailabilityCustomData(ArrayList<Slot> availabilityCustomDatas) {
        this.availabilityCustomDatas = availabilityCustomDatas;
    }

    public ArrayList<Slot> getAvailabilityCustomDatas() {
        return availabilityCustomDatas;
    }
}
