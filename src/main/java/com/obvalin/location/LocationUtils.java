/*
 * Keeps two records of the agent's location in Prefs. The first is the latest fix, stored as
 * latitude and longitude strings and mirrored in the static LATITUDE and LONGITUDE fields. The
 * second is a separately saved good fix, stored as a double array. init copies the stored fix into
 * the fields, saveLocation updates fields and prefs together, and the getters read prefs on every
 * call rather than the fields. Further helpers tell whether GPS is on and whether a fix is mocked.
 */
package com.obvalin.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.utility.Prefs;

/**
 * The last known location of the agent, kept in memory and in preferences.
 */
public class LocationUtils {
    /**
     * Stays 0 until init or saveLocation runs, and can be read without a Context.
     */
    public static double LATITUDE = 0;
    public static double LONGITUDE = 0;

    public static void init(Context context) {
        LatLng latLng = getLastLatLng(context);
        LATITUDE = latLng.latitude;
        LONGITUDE = latLng.longitude;
    }

    public static LatLng getLastLatLng(Context context) {
        Prefs prefs = Prefs.with(context);
        // Missing keys read as "0", so with no saved fix the result is (0, 0).
        return new LatLng(Double.parseDouble(prefs.getString("latitude", "0")), Double.parseDouble(prefs.getString("longitude", "0")));
    }

    public static double getLATITUDE(Context context) {
        return getLastLatLng(context).latitude;
    }

    public static double getLONGITUDE(Context context) {
        return getLastLatLng(context).longitude;
    }

    /**
     * The last fix saved as good, or (0, 0) when there is none.
     */
    public static LatLng getLastGoodLocation(Context context) {
        // Saved as latitude, longitude, accuracy and time; only the first two are read back.
        double[] location = Prefs.with(context).getObject("good_location", double[].class);
        return location == null ? new LatLng(0, 0) : new LatLng(location[0], location[1]);
    }

    public static LatLng getLastGoodLatLng(Context context) {
        return getLastGoodLocation(context);
    }

    public static void saveLocation(Context context, Location location) {
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
        Prefs.with(context).save("latitude", String.valueOf(LATITUDE));
        Prefs.with(context).save("longitude", String.valueOf(LONGITUDE));
    }

    /**
     * Keeps the fix as the last one good enough to report, with its time and accuracy.
     */
    public static void saveGoodLocation(Context context, Location location) {
        // Accuracy and the millisecond time are widened to double, which holds current epoch
        // milliseconds exactly.
        Prefs.with(context).save("good_location", new double[]{location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime()});
    }

    /**
     * The device's last fix, from GPS or else the network, or null when it has none.
     */
    @SuppressLint("MissingPermission")
    public static Location getLastLocation(Context context) {
        // Without location permission getLastKnownLocation throws SecurityException; the lint
        // check for this is suppressed here.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isMockLocation(Context context, Location location) {
        // A missing fix counts as not mocked.
        if (location == null)
            return false;
        // isMock exists from API 31 (S); older releases use isFromMockProvider.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }
}
