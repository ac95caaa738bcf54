/*
 * Restarts the location update service when this broadcast arrives, but only if the stored access
 * token is non-blank after trimming.
 */
package com.obvalin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log

/**
 * @description a broadcast receiver to get start onBoot
 */
class BootCompletedReceiver : BroadcastReceiver() {

    internal val TAG = BootCompletedReceiver::class.java.name

    override fun onReceive(context: Context, intent: Intent) {
        Log.w(TAG, "====starting service...")
        try {
            if (Dependencies.getAccessToken(context).trim().isNotEmpty()) {
                Log.w(TAG, "==== service started")
                AppManager.getInstance().restartLocationUpdateService(context)
            }
        } catch (e: Exception) {
            // Any exception from reading the token or restarting the service is printed and
            // swallowed, so onReceive returns normally.
            e.printStackTrace()
        }
    }
}
