/*
 * Pairs an Android Location fix with the device's state at that moment. The fix is set once, in
 * the constructor. The mock, accuracy and internet flags stay false, and the battery level stays
 * 0, until their setters are called, so a reader sees these defaults for any value the producer
 * never set.
 */
package com.obvalin.model;

import android.location.Location;

/**
 * A location fix with the state of the device when it came: mock, GPS, internet and battery.
 */
public class AppLocation {
    private final Location location;
    private boolean isMock;
    private boolean isHighAccuracy;
    private boolean isInternetAvailable;
    private int batteryLevel;

    /**
     * The location is stored exactly as passed in, and nothing here checks it for null.
     */
    public AppLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isMock() {
        return isMock;
    }

    public void setIsMock(boolean isMock) {
        this.isMock = isMock;
    }

    public boolean isHighAccuracy() {
        return isHighAccuracy;
    }

    public void setIsHighAccuracy(boolean isHighAccuracy) {
        this.isHighAccuracy = isHighAccuracy;
    }

    public boolean isInternetAvailable() {
        return isInternetAvailable;
    }

    public void setIsInternetAvailable(boolean isInternetAvailable) {
        this.isInternetAvailable = isInternetAvailable;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
