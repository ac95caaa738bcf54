package com.obvalin.metering.utils;


import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Placeholder until MapUtils comes back from src/pending with the offline and location work: the
 * distance helpers only, as they stand there.
 */

public class MapUtils {


    private static final String TAG = MapUtils.class.getName();

    /**
     * Returns 0.0 when either point is null, since the exception is caught, so a missing point
     * reads as no distance.
     */
    public static double distanceInMeters(LatLng sLatLng, LatLng dLatLng) {
        double distance = 0.0;
        try {
            Location startPoint = new Location("locationA");
            startPoint.setLatitude(sLatLng.latitude);
            startPoint.setLongitude(sLatLng.longitude);

            Location endPoint = new Location("locationA");
            endPoint.setLatitude(dLatLng.latitude);
            endPoint.setLongitude(dLatLng.longitude);

            distance = startPoint.distanceTo(endPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    public static double distanceInKM(LatLng sLatLng, LatLng dLatLng) {
        double distance = 0.0;
        try {
            double meters = distanceInMeters(sLatLng, dLatLng);
            distance = (meters) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    public static double distanceInMiles(LatLng sLatLng, LatLng dLatLng) {
        double distance = 0.0;
        try {
            double kilometers = distanceInKM(sLatLng, dLatLng);
            // Kilometres to miles, e.g. 10 km * 0.621371 = 6.21371 miles.
            double c = 0.621371;
            distance = kilometers * c;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }
}
