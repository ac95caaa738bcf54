/*
 * Stand-in for the camera moves of the Google Maps host (see ShadowSupportMapFragment): a move is
 * a token that the stand-in map counts.
 */
package com.obvalin.stubs;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every factory ignores its arguments and gives an empty update, so no move carries a target,
 * unlike the library, whose updates hold the new camera position.
 */
@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    @Implementation
    protected static CameraUpdate newCameraPosition(CameraPosition position) {
        return StandInObjects.allocate(CameraUpdate.class, null);
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng latLng) {
        return StandInObjects.allocate(CameraUpdate.class, null);
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return StandInObjects.allocate(CameraUpdate.class, null);
    }

    @Implementation
    protected static CameraUpdate scrollBy(float x, float y) {
        return StandInObjects.allocate(CameraUpdate.class, null);
    }

    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return StandInObjects.allocate(CameraUpdate.class, null);
    }

    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return StandInObjects.allocate(CameraUpdate.class, null);
    }
}
