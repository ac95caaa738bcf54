/*
 * Stand-in for the Firebase Cloud Messaging server, which can't be reached here: the push token
 * is made once per install and kept in the app's data, as the server hands one device its token.
 */
package com.obvalin.stubs;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    private static FirebaseMessaging instance;

    /**
     * The client is made without running its constructor, which would look for a Firebase app
     * configured for the real server.
     */
    @Implementation
    protected static FirebaseMessaging getInstance() {
        if (instance == null)
            instance = StandInObjects.allocate(FirebaseMessaging.class, new ShadowFirebaseMessaging());
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("stand_in_fcm", 0);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
