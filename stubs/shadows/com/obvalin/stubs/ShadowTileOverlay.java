/*
 * Stand-in for a tile overlay (a heat map) drawn by the Google Maps host (see ShadowGoogleMap):
 * removing it takes it off the stand-in map's list.
 */
package com.obvalin.stubs;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TileOverlay.class)
public class ShadowTileOverlay {
    ShadowGoogleMap map;
    TileOverlayOptions options;

    @Implementation
    protected void remove() {
        map.tileOverlays.remove(options);
    }
}
