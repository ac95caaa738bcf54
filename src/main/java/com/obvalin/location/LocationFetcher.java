/*
 * Feeds location fixes from every enabled provider to one listener, each tagged with the priority
 * given at construction. The constructor connects at once. connect registers for updates on the
 * main looper and forwards each provider's last known fix immediately, and destroy removes the
 * registration from all providers. Fixes from different providers arrive interleaved under the
 * same priority.
 */
package com.obvalin.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Requests location updates from the device's providers at the given interval and hands each fix
 * to the listener with the priority it was asked for.
 */
public class LocationFetcher implements LocationListener {
    private final LocationManager locationManager;
    private final Activity activity;
    private final long interval;
    private final int priority;
    private final OnLocationChangedListener listener;

    public LocationFetcher(Activity activity, long interval, int priority, OnLocationChangedListener listener) {
        this.activity = activity;
        this.interval = interval;
        this.priority = priority;
        this.listener = listener;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        connect();
    }

    @SuppressLint("MissingPermission")
    public void connect() {
        // Without fine location permission nothing is registered and no error is raised. Calling
        // connect again later re-requests each provider, which replaces the earlier request for
        // this listener.
        if (locationManager == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        for (String provider : locationManager.getProviders(true)) {
            // A minimum distance of 0 limits updates by time only; interval is in milliseconds.
            locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
            // The last known fix is forwarded whatever its age, so the first fix the listener sees
            // can be stale.
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            if (lastKnown != null)
                onLocationChanged(lastKnown);
        }
    }

    public void destroy() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        listener.onLocationChanged(location, priority);
    }

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location, int priority);
    }
}
