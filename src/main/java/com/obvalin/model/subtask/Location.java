package com.obvalin.model.subtask;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place: its address and position.
 */
public class Location {
    private String add;
    private LatLng latLng;

    public String getAdd() {
        return add;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
