package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * One stretch of the agent's recorded path, from one location fix to the next.
 */
public class CurrentPathItem {
    public long id;
    public int googlePath;
    public LatLng sLatLng;
    public LatLng dLatLng;
    public long colTimestamp;
    public double colAccuracy;
    public double colAltitude;
    public double colSpeed;
    public int colIsMock;
    public int colIsHighAccuracy;
    public int colInternetAvailable;
    public int colBatteryLevels;
    public double colBearings;
}
