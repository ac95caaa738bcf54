package com.obvalin.receiver

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obvalin.appdata.AppManager

/**
 * Stops tracking the location once the agent has stayed still, as UserActivityRecognitionReceiver
 * schedules it.
 */
class StillEnterWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        AppManager.getInstance().stopLocationUpdateService(applicationContext)
        return Result.success()
    }
}
