/*
 * Stand-in for a map drawn by the Google Maps host (see ShadowSupportMapFragment): it keeps the
 * markers, lines and tile overlays the app adds and counts its camera moves.
 */
package com.obvalin.stubs;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    public int cameraMoves;
    private boolean myLocationEnabled;

    @Implementation
    protected UiSettings getUiSettings() {
        return StandInObjects.allocate(UiSettings.class, new ShadowUiSettings());
    }

    @Implementation
    protected void setMapType(int type) {
    }

    @Implementation
    protected boolean setMapStyle(MapStyleOptions style) {
        // Always true, though the library returns false when the style fails to parse.
        return true;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Implementation
    protected void setTrafficEnabled(boolean enabled) {
    }

    @Implementation
    protected void clear() {
        // Tile overlays stay, unlike the library's clear, which also removes them.
        markers.clear();
        polylines.clear();
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        markers.add(options);
        // The marker is null here, unlike the library, which returns the Marker it drew.
        return null;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        // Also null, where the library returns the Polyline it drew.
        return null;
    }

    @Implementation
    protected TileOverlay addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
        ShadowTileOverlay overlay = new ShadowTileOverlay();
        overlay.map = this;
        overlay.options = options;
        return StandInObjects.allocate(TileOverlay.class, overlay);
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        cameraMoves++;
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        cameraMoves++;
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        cameraMoves++;
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        cameraMoves++;
    }
}
