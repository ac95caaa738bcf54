/*
 * Handles taps on a job notification whose intent carries an AppNotification parcelable keyed by
 * this class's name. For the accept, decline, acknowledge and ok actions it cancels that job's
 * notification, sends the matching job status to the server and returns. For any other action, or
 * no action, it cancels the notification, closes system dialogs and opens HomeActivity in a new
 * task. The received context and notification are kept in fields so that changeTaskStatus and its
 * network callback can reach them.
 */
package com.obvalin.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

import com.obvalin.HomeActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError

/**
 * @description a broadcast receiver to handle the opening of the [HomeActivity] clicked by user from the
 * notification tray
 */
class NotificationReceiver : BroadcastReceiver() {

    /**
     * Assigned at the start of each onReceive; changeTaskStatus and its failure callback read it,
     * so it must be set before either runs.
     */
    private var context: Context? = null

    private var appNotification: AppNotification? = null

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // Both checks matter: extras may be null, and a bundle without this key yields null; in
        // either case the intent is ignored.
        if (intent.extras != null && intent.extras!!.getParcelable<Parcelable>(NotificationReceiver::class.java.name) != null) {
            appNotification = intent.extras!!.getParcelable<AppNotification>(NotificationReceiver::class.java.name)

            val action = intent.action

            if (action != null) {
                when (action) {
                    "accept" -> {
                        // Each known action maps to one TaskStatus value and returns early, so
                        // HomeActivity is not opened.
                        changeTaskStatus(appNotification!!.job_id, Constants.TaskStatus.ACCEPTED.value, null)
                        return
                    }
                    "decline" -> {
                        changeTaskStatus(appNotification!!.job_id, Constants.TaskStatus.DECLINED.value, null)
                        return
                    }
                    "acknowledge" -> {
                        changeTaskStatus(appNotification!!.job_id, Constants.TaskStatus.ACKNOWLEDGED.value, null)
                        return
                    }
                    "ok" -> {
                        changeTaskStatus(appNotification!!.job_id, Constants.TaskStatus.OK.value, null)
                        return
                    }
                }
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The job id is used as the notification id, so this removes the tapped notification
            // from the tray.
            notificationManager.cancel(appNotification!!.job_id)
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            val activityIntent = Intent(context, HomeActivity::class.java)
            // NEW_TASK is required because the receiver's context is not an Activity.
            activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(activityIntent)
        }
    }

    /**
     * method to change the task status
     *
     * @param jobId          the id of the job
     * @param intendedStatus the status of the job
     * @param reason         the reason of the cancellation (if mentioned by the user)
     */
    private fun changeTaskStatus(jobId: Int, intendedStatus: Int, reason: String?) {
        Log.e("changeTaskStatus: ", "" + intendedStatus)
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels by the stored notification's job_id rather than the jobId argument; every caller
        // passes that same value.
        notificationManager.cancel(appNotification!!.job_id)
        // The reason is null for every action handled here; latitude and longitude are whatever
        // LocationUtils returns for this context.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(context))
            .add("job_status", intendedStatus)
            .add("job_id", jobId)
            .add("reason", reason)
            .add("lat", LocationUtils.getLATITUDE(context))
            .add("version", "v2")
            .add("lng", LocationUtils.getLONGITUDE(context)).build()
        val apiInterface = RestClient.getApiInterface(context)
        // The request runs asynchronously after onReceive returns; success does nothing, and
        // failure logs the status code and shows the error message as a toast.
        apiInterface.changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(null, false, false) {

            override fun success(t: CommonResponse) {

            }

            override fun failure(error: APIError<*>) {
                com.obvalin.utility.Log.e("FAILURE", "" + error.statusCode + "\t" + error.message.toString())
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
