/*
 * Sends locally stored path points to a fleet location-update API and then lets the calling screen
 * carry on with its task status change. retrievePaths checks offline caching and an in-progress
 * flag in shared preferences, then on a worker thread turns the unacknowledged items into a JSON
 * array and enqueues one request. The shared "hit_in_progress" flag keeps a single upload in
 * flight, and "last_location_update_timestamp" records when the latest one started. On success
 * every fetched item is marked acknowledged, and every outcome except an invalid access token ends
 * in changeTaskStatus. The receiver entry point starts the same flow for the
 * "com.mapmeter.UPLOAD_PATH" action.
 */
package com.obvalin.metering;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Toaster;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PathUploadReceiver extends BroadcastReceiver {
    private static final String TAG = PathUploadReceiver.class.getSimpleName();

    /**
     * isPositive and reason play no part in the upload itself; they are only passed through to
     * performChangeTaskStatus on the calling activity once the upload settles.
     */
    public static void retrievePaths(final Context context, final boolean isPositive, final String reason) {

        try {
            // With caching enabled and no network, nothing is sent; the status change goes ahead
            // at once with isNetworkError false, and the points stay stored for a later call.
            if (AppManager.getInstance().isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context)) {
                changeTaskStatus(context, isPositive, reason, false);
                return;
            }
            // A previous upload is still marked as running. The flag is cleared only when the last
            // attempt began more than 80 seconds ago, and even then this call returns, so it is
            // the next call that uploads.
            if (Prefs.with(context).getBoolean("hit_in_progress", false)) {
                long lastLocationUpdate = getLastLocationUpdated(context);
                if (System.currentTimeMillis() - lastLocationUpdate > (80000)) {
                    Prefs.with(context).save("hit_in_progress", false);
                }
                return;
            }


            // Database reads and JSON building run off the calling thread; only the status change
            // is posted back to the UI thread.
            // Every exit path below must reset this flag, or uploads stop until the 80-second
            // timeout clears it.
            Prefs.with(context).save("hit_in_progress", true);
            new Thread(() -> {
                try {
                    final ArrayList<CurrentPathItem> currentPathItemsToUpload = new ArrayList<>();
                    // Copying into a local list fixes the batch, so the response callback
                    // acknowledges exactly these items and not rows stored while the request was
                    // in flight.
                    currentPathItemsToUpload.addAll(DatabaseMM.getInstance(context).getCurrentPathItemsToUpload());
                    JSONArray jArray = new JSONArray();
                    LatLng prevLatLng = null;
                    LatLng ignoredLatLng = null;

                    // When there is nothing to send, or isAccessTokenEnabled returns true, no
                    // request is made; the else branch changes the status and clears the flag.
                    if (currentPathItemsToUpload.size() > 0 && !Dependencies.isAccessTokenEnabled(context)) {
                        for (int i = 0; i < currentPathItemsToUpload.size(); i++) {
                            CurrentPathItem currentPathItem = currentPathItemsToUpload.get(i);

                            // Items whose googlePath equals 1 are left out of the JSON, yet their
                            // ids are still collected and acknowledged on success.
                            if (1 != currentPathItem.googlePath) {
                                try {
                                    // The first included item seeds both prevLatLng and
                                    // ignoredLatLng with its start point; every later item sets
                                    // ignoredLatLng back to null.
                                    if (prevLatLng == null) {
                                        prevLatLng = currentPathItem.sLatLng;
                                        ignoredLatLng = currentPathItem.sLatLng;
                                    } else {
                                        ignoredLatLng = null;
                                    }


                                    JSONObject jsonParam = new JSONObject();
                                    jsonParam.put("lat", currentPathItem.sLatLng.latitude);
                                    jsonParam.put("lng", currentPathItem.sLatLng.longitude);
                                    jsonParam.put("tm_stmp", currentPathItem.colTimestamp);
                                    jsonParam.put("acc", currentPathItem.colAccuracy);
                                    jsonParam.put("alt", currentPathItem.colAltitude);
                                    jsonParam.put("spd", currentPathItem.colSpeed);
                                    jsonParam.put("mock", currentPathItem.colIsMock);
                                    jsonParam.put("gps", currentPathItem.colIsHighAccuracy);
                                    jsonParam.put("net", currentPathItem.colInternetAvailable);
                                    jsonParam.put("bat_lvl", currentPathItem.colBatteryLevels);
                                    // d_acc is sent as the constant 1 for every point.
                                    jsonParam.put("d_acc", 1);
                                    jsonParam.put("bearing", currentPathItem.colBearings);
                                    // Once this point is in the array, prevLatLng moves on as
                                    // follows. For the last item it becomes this item's end point.
                                    // Otherwise, if this end lies 2 m or more from the next item's
                                    // start, it becomes that next start. If the two are within 2
                                    // m, it becomes ignoredLatLng when the old prevLatLng is under
                                    // 50 m from this end, and this end in all other cases.
                                    // Example: ends 1 m apart and prevLatLng 30 m away, on the
                                    // first item, gives that item's own start.
                                    jArray.put(jsonParam);
                                    // Reference point compared against the next item
                                    prevLatLng = (i < currentPathItemsToUpload.size() - 1) ? ((MapUtils.distanceInMeters(currentPathItem.dLatLng, currentPathItemsToUpload.get(i + 1).sLatLng) < 2) ? ((MapUtils.distanceInMeters(prevLatLng, currentPathItem.dLatLng) < 50) ? ignoredLatLng : currentPathItem.dLatLng) : currentPathItemsToUpload.get(i + 1).sLatLng) : currentPathItem.dLatLng;
                                } catch (Exception e) {
                                    // A point whose fields fail to serialize is dropped from the
                                    // array only; the loop carries on, and the item is still
                                    // acknowledged later.
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.e(TAG, "Locations" + jArray);
                        // The timestamp is taken when the request is built, not when it succeeds,
                        // and the 80-second check above measures from here.
                        setLastLocationUpdated(context, System.currentTimeMillis());
                        CommonParams commonParams = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("location", jArray)
                                .add("fleet_id", Dependencies.getFleetId(context))
                                .build();

                        // The call is asynchronous, so the worker thread finishes straight away
                        // and the flag is cleared only in the callbacks below.
                        RestClient.getApiInterfaceForLocationUpdate(context).updateFleetLocation(commonParams.getMap()).enqueue(new Callback<CommonResponse>() {
                            @Override
                            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                                try {
                                    // Shows the request URL; any error from the toast is swallowed
                                    // so it cannot block acknowledgement.
                                    Toaster.success("" + call.request().url());
                                } catch (Exception ignored) {
                                }
                                String message = "";
                                try {
                                    CommonResponse commonResponse = response.body();
                                    // A null body throws here and is handled by the catch below as
                                    // a failed status.
                                    int statusCode = commonResponse.getStatus();
                                    if (statusCode == Codes.StatusCode.ACTION_COMPLETE.getStatusCode()) {
                                        ArrayList<Long> ids = new ArrayList<>();
                                        for (CurrentPathItem cpi : currentPathItemsToUpload) {
                                            ids.add(cpi.id);
                                        }
                                        DatabaseMM.getInstance(context).updateCurrentPathItemAcknowledgedForArray(ids, 1);
                                        changeTaskStatus(context, isPositive, reason, false);
                                    } else if (statusCode == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {

                                        // An invalid token ends the session through the current
                                        // activity, if there is one. No task status change is
                                        // made, but the flag is still cleared after this chain.
                                        AppManager appManager = AppManager.getInstance();
                                        if (appManager != null) {
                                            Activity activity = appManager.getActivity();
                                            if (activity != null) {
                                                appManager.invalidateSession(activity, true);
                                            }
                                        }
                                    } else {
                                        // Any other status is logged and the status change still
                                        // proceeds with isNetworkError false, leaving the items
                                        // unacknowledged for the next upload.
                                        message = "status:" + statusCode;
                                        logLocationAPIFail(message);
                                        changeTaskStatus(context, isPositive, reason, false);
                                    }
                                    Prefs.with(context).save("hit_in_progress", false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    message = "status:" + e.getMessage();
                                    logLocationAPIFail(message);
                                    changeTaskStatus(context, isPositive, reason, false);
                                    Prefs.with(context).save("hit_in_progress", false);
                                }
                            }

                            @Override
                            public void onFailure(Call<CommonResponse> call, Throwable t) {
                                // Only a transport failure or a worker-thread exception reports
                                // isNetworkError as true.
                                changeTaskStatus(context, isPositive, reason, true);
                                logLocationAPIFail(t.toString());
                                Prefs.with(context).save("hit_in_progress", false);
                            }
                        });
                        // Runs right after enqueue, before any response has arrived.
                        logLocationSend(jArray);
                    } else {
                        changeTaskStatus(context, isPositive, reason, false);
                        Prefs.with(context).save("hit_in_progress", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    changeTaskStatus(context, isPositive, reason, true);
                    Prefs.with(context).save("hit_in_progress", false);
                }

            }).start();
        } catch (Exception e) {
            // Reached if saving the flag or starting the thread throws; the flag is reset so that
            // later calls are not blocked until the timeout.
            Prefs.with(context).save("hit_in_progress", false);
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            Prefs.with(context).save("hit_in_progress", false);
            error.fillInStackTrace();
        }
    }

    /**
     * Only these two activity types get a callback; any other context gets no status change.
     * runOnUiThread is needed because the worker thread is among the callers.
     */
    private static void changeTaskStatus(Context context, boolean isPositive, String reason, boolean isNetworkError) {
        if (context instanceof TaskDetailsActivity) {
            TaskDetailsActivity taskDetailsActivity = (TaskDetailsActivity) context;
            taskDetailsActivity.runOnUiThread(() -> taskDetailsActivity.performChangeTaskStatus(isPositive, reason, isNetworkError));
        } else if (context instanceof TaxiActivity) {
            TaxiActivity taxiActivity = (TaxiActivity) context;
            taxiActivity.runOnUiThread(() -> taxiActivity.performChangeTaskStatus(isPositive, reason, isNetworkError));
        }
    }

    private static void logLocationAPIFail(String message) {
    }

    private static void logLocationSend(JSONArray jArray) {
    }


    /**
     * The same preference key is read by the in-progress timeout check and by
     * LocationReceiver.getLastTimeStamp.
     */
    private static void setLastLocationUpdated(Context context, long time) {
        Prefs.with(context).save("last_location_update_timestamp", time);
    }

    public static long getLastLocationUpdated(Context context) {
        return Prefs.with(context).getLong("last_location_update_timestamp", 0);
    }

    /**
     * logBattery runs for any action, but only "com.mapmeter.UPLOAD_PATH" starts an upload, with
     * isPositive false and no reason.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logBattery(context);
        if (!"com.mapmeter.UPLOAD_PATH".equals(intent.getAction())) {
            return;
        }
        retrievePaths(context, false, null);
    }

    private void logBattery(Context context) {
    }
}
