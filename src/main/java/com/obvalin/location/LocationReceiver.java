package com.obvalin.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.obvalin.database.LocationOperations;
import com.obvalin.model.AppLocation;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

public class LocationReceiver extends BroadcastReceiver {

    private final String TAG = "LocationReceiver";
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The fused-location broadcast carries the fix under this extra key; getExtras() is not
        // null-checked, so an intent without extras throws here.
        Location location = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
        Log.e(TAG, "Received a Location BroadCast: " + location);
        if (location == null) {
            // Falls back to the last known location so a broadcast without a fix still records an
            // entry.
            location = LocationUtils.getLastLocation(context);
        }
        resolveAction(location);
    }

    /**
     * Saves the location, along with the current device state, in preferences and the database
     *
     * @param location Location object received in the broadcast, or the last known location
     */
    private void resolveAction(Location location) {
        LocationUtils.saveLocation(context, location);
        AppLocation appLocation = new AppLocation(location);
        appLocation.setIsMock(LocationUtils.isMockLocation(context, location));
        appLocation.setIsHighAccuracy(LocationUtils.isGPSEnabled(context));
        appLocation.setIsInternetAvailable(NetworkUtils.isDeviceOnline(context));
        appLocation.setBatteryLevel(Utils.getBatteryLevel(context));
        new LocationOperations(context).saveLocation(appLocation);
        // Seconds since the last upload timestamp saved by PathUploadReceiver; the value is
        // computed but not used further.
        long diffTimeStamp = (System.currentTimeMillis() - getLastTimeStamp()) / 1000;
    }

    /**
     * @return the last time locations were uploaded, as saved in shared preferences.
     */
    private long getLastTimeStamp() {
        // Shares this key with PathUploadReceiver, and 0 when never saved makes the difference
        // equal to the whole epoch time.
        return Prefs.with(context).getLong("last_location_update_timestamp", 0);
    }


}
