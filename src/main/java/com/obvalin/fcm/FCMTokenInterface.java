/*
 * Receives the outcome of a push token request: the token, or a failure signal.
 */
package com.obvalin.fcm;

public interface FCMTokenInterface {
    void onTokenReceived(String token);

    void onFailure();
}
