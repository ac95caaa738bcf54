package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError

/**
 * The dialog of a task push over the open screen, while the app is in the foreground: the push's
 * title and message with the buttons its notification would have (accept_button 1 accept or
 * decline, 0 acknowledge, 2 ok; else only close). An answer is sent as NotificationReceiver sends
 * it. Once the push is answered or closed, the open screen, when it is a Listener, hears it with
 * the AppNotification in the backpack.
 */
class TaskNotificationDialog(private val activity: Activity, private val appNotification: AppNotification,
                             title: String?, message: String?, acceptButton: String?) {
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
        when (acceptButton) {
            "1" -> builder.setPositiveButton(Restring.getString(activity, R.string.accept_text)) { _, _ -> answer(Constants.TaskStatus.ACCEPTED.value) }
                .setNegativeButton(Restring.getString(activity, R.string.decline_text)) { _, _ -> answer(Constants.TaskStatus.DECLINED.value) }
            "0" -> builder.setPositiveButton(Restring.getString(activity, R.string.acknowledge_text)) { _, _ -> answer(Constants.TaskStatus.ACKNOWLEDGED.value) }
            "2" -> builder.setPositiveButton(Restring.getString(activity, R.string.ok_text)) { _, _ -> answer(Constants.TaskStatus.OK.value) }
            else -> builder.setPositiveButton(Restring.getString(activity, R.string.close_text)) { _, _ -> onTaskStatusChanged(PURPOSE_CLOSED) }
        }
        dialog = builder.create()
    }

    fun show() {
        if (!activity.isFinishing) dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private fun answer(intendedStatus: Int) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(activity))
            .add("job_status", intendedStatus)
            .add("job_id", appNotification.job_id)
            .add("lat", LocationUtils.getLATITUDE(activity))
            .add("version", "v2")
            .add("lng", LocationUtils.getLONGITUDE(activity)).build()
        RestClient.getApiInterface(activity).changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                onTaskStatusChanged(PURPOSE_ANSWERED)
            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    private fun onTaskStatusChanged(purpose: Int) {
        val backpack = Bundle()
        backpack.putParcelable(AppNotification::class.java.name, appNotification)
        (activity as? Listener)?.onTaskStatusChanged(purpose, backpack)
    }

    interface Listener {
        fun onTaskStatusChanged(purpose: Int, backpack: Bundle?)
    }

    companion object {
        /**
         * The push's task was answered: its status changed on the server, so lists reload.
         */
        const val PURPOSE_ANSWERED = 0

        /**
         * The push was read and closed: nothing changed on the server.
         */
        const val PURPOSE_CLOSED = 1
    }
}
