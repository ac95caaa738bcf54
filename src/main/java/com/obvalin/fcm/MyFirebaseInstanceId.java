/*
 * Starts one asynchronous token request and reports its result to the callback. An unsuccessful
 * task or a null token goes to onFailure. An exception thrown while starting the request is only
 * logged, and the callback is then never called.
 */
package com.obvalin.fcm;

import android.app.Activity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obvalin.utility.Log;

/**
 * Fetches the device's push token and hands it to the waiting screen.
 */
public class MyFirebaseInstanceId {

    public static void setCallback(Activity activity, final FCMTokenInterface callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity, task -> {
                if (task.isSuccessful() && task.getResult() != null)
                    callback.onTokenReceived(task.getResult());
                else
                    callback.onFailure();
            });
        } catch (Exception e) {
            Log.e("MyFirebaseInstanceId", e.toString());
        }
    }
}
