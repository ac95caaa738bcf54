/*
 * Stand-in for the marker images of the Google Maps host (see ShadowSupportMapFragment).
 */
package com.obvalin.stubs;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {

    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        return StandInObjects.allocate(BitmapDescriptor.class, null);
    }
}
