/*
 * Looks up the advertising ID on a worker thread and answers on the main thread through one of the
 * two abstract callbacks.
 */
package com.obvalin.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the device's advertising ID off the main thread and reports it on the main thread.
 */
public abstract class AndroidAdvertisingIDUtil {

    public abstract void onRetrievedID(String advertisingID, boolean isAdvertisingIDLimited);

    public abstract void onFailedToRetrieveID();

    public void getID(final Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // getAdvertisingIdInfo blocks and will not run on the main thread, so each call starts a
        // new thread.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                handler.post(() -> onRetrievedID(info.getId(), info.isLimitAdTrackingEnabled()));
            } catch (Exception e) {
                // Any exception from the lookup ends in onFailedToRetrieveID, which is also posted
                // to the main thread.
                handler.post(this::onFailedToRetrieveID);
            }
        }).start();
    }
}
