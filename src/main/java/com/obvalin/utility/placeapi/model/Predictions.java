package com.obvalin.utility.placeapi.model;

import com.obvalin.model.subtask.Location;

/**
 * A place found by a search: its id (for its details), name, address and, once known, position.
 */
public class Predictions {
    private String placeID;
    private String name;
    private String address;
    private Location location;

    public String getPlaceID() {
        return placeID;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
