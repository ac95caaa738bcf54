/*
 * Stand-in for the Google Maps host (Play services), which this machine lacks: the map is ready
 * as soon as it is asked for, as on a phone with Play services, and records what the app draws
 * on it (see ShadowGoogleMap). Its area is plain and empty, as no map can be drawn here.
 */
package com.obvalin.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
