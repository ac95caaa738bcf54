/*
 * Stand-in for the map controls of the Google Maps host (see ShadowSupportMapFragment).
 */
package com.obvalin.stubs;

import com.google.android.gms.maps.UiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiSettings.class)
public class ShadowUiSettings {

    @Implementation
    protected void setCompassEnabled(boolean enabled) {
    }

    @Implementation
    protected void setMyLocationButtonEnabled(boolean enabled) {
    }
}
