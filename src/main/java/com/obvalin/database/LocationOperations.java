package com.obvalin.database;

import android.content.Context;

import com.obvalin.metering.DatabaseMM;
import com.obvalin.model.AppLocation;

/**
 * Records the agent's locations as the path that waits for upload.
 */
public class LocationOperations {
    private final Context context;

    public LocationOperations(Context context) {
        this.context = context;
    }

    public void saveLocation(AppLocation appLocation) {
        DatabaseMM.getInstance(context).addCurrentPathItem(appLocation);
    }
}
