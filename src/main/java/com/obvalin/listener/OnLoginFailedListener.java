/*
 * Reports a failed login with its status code and message.
 */
package com.obvalin.listener;

public interface OnLoginFailedListener {
    void onLoginFailed(int statusCode, String message);
}
