/*
 * Stand-in for the Google Maps host (Play services), which this machine lacks: the map is ready
 * as soon as it is asked for, as on a phone with Play services, and records what the app draws
 * on it (see ShadowGoogleMap).
 */
package com.obvalin.stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private GoogleMap googleMap;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (googleMap == null)
            googleMap = StandInObjects.allocate(GoogleMap.class, new ShadowGoogleMap());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
    }
}
