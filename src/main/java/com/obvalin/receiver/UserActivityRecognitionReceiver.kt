/*
 * Reacts to activity-transition results while the user is logged in, letting only the last event
 * in each batch decide. If that event is entering STILL, it schedules StillEnterWorker to run
 * after a delay under a fixed unique name and saves the still flag as true. Any other last event
 * cancels that pending work, saves the flag as false and applies the current fleet status again.
 * Scheduling and cancelling share UNIQUE_KEY, so at most one delayed stop is pending at a time.
 */
package com.obvalin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log

import java.util.concurrent.TimeUnit

class UserActivityRecognitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)
            Log.e(TAG, "onReceive:: Activity Recognition")

            // A result with no events, or one received while logged out, causes no change.
            if (AppManager.getInstance().isLoggedIn(context)
                && result != null && result.transitionEvents != null
                && result.transitionEvents.size > 0
            )
            {
                val builder = StringBuilder()
                for (event in result.transitionEvents) {
                    builder.append(getEventName(event))
                        .append(if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) "-Enter," else "-Exit,")
                }
                // Earlier events in the batch are ignored; for example, Walking-Exit followed by
                // Still-Enter takes the STILL branch.
                val event = result.transitionEvents[result.transitionEvents.size-1]

                if (event.activityType == DetectedActivity.STILL
                    && event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
                ) {
                    scheduleWorkerToStopTracking()
                    Dependencies.saveActivityStillStatus(context, true)
                } else {
                  Log.e(TAG, "onReceive:: Cancel Unique Work")
                    // Cancelling before the delay ends means a still spell shorter than
                    // INITIAL_DELAY minutes does not reach StillEnterWorker.
                    WorkManager.getInstance().cancelUniqueWork(UNIQUE_KEY)
                    Dependencies.saveActivityStillStatus(context, false)
                    // Passes the current fleet status back to setFleetStatus so that it is applied
                    // again once movement resumes.
                    AppManager.getInstance().setFleetStatus(context, AppManager.getInstance().getFleetStatus(context))
                }
            }
        }
    }

    /*Schedule work manger to stop tracking the location after specific time*/
    private fun scheduleWorkerToStopTracking() {
        Log.e(TAG, "Schedule Worker to stop Tracking")
        // The worker runs INITIAL_DELAY, that is 5, minutes after the still-enter event.
        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(StillEnterWorker::class.java)
            .setInitialDelay(INITIAL_DELAY.toLong(), TimeUnit.MINUTES)
            .build()
        val workManager = WorkManager.getInstance()
        workManager.enqueueUniqueWork(
            UNIQUE_KEY,
            ExistingWorkPolicy.KEEP,
            oneTimeWorkRequest
        )

    }

    /*Activity Recognition Event Name*/
    private fun getEventName(event: ActivityTransitionEvent): String {
        // Maps activity types to short labels; any other type, such as TILTING or UNKNOWN, gives
        // Unknown.
        return when (event.activityType) {
            DetectedActivity.IN_VEHICLE -> "Vehicle"
            DetectedActivity.ON_BICYCLE -> "Cycle"
            DetectedActivity.ON_FOOT -> "Foot"
            DetectedActivity.RUNNING -> "Running"
            DetectedActivity.STILL -> "Still"
            DetectedActivity.WALKING -> "Walking"
            else -> "Unknown"
        }
    }

    companion object {
        private const val TAG = "UserActivityRecognitionReceiver"
        private const val INITIAL_DELAY = 5
        /**
         * Public, unlike the other constants, so that code outside this class can refer to the
         * same unique work.
         */
        const val UNIQUE_KEY = "709"
    }
}
