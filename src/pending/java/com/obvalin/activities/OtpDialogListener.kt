/*
 * Handles the OTP dialog's buttons for the runnable that opened it. Positive while offline warns,
 * stops loading, reloads currentTask if it is null, resets the sliders, reports OTP failure and
 * hides the dialog. Positive while online forwards the entered message and the runnable's stored
 * flags to checkOtp. Negative repeats the offline cleanup without the warning or hiding.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OtpDialog
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

class OtpDialogListener internal constructor(private val runnable: ShowOtpDialogRunnable) : OtpDialog.Listener {
    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        if (!NetworkUtils.isDeviceOnline(runnable.activity)) {
            Utils.snackBar(
                    runnable.activity,
                    Restring.getString(runnable.activity, R.string.not_connected_to_internet_text))
            runnable.activity.showLoading(false)
            // currentTask may have become null while the dialog was open, so it is reloaded from
            // AppManager using the job id saved when the dialog was shown.
            if (runnable.activity.currentTask == null) {
                runnable.activity.currentTask = AppManager.getInstance().getCurrentTask(
                        runnable.activity,
                        runnable.activity.currentTaskJobId)
            }
            runnable.activity.resetSliders()
            if (runnable.otpListener != null) {
                runnable.otpListener.onOtpFailure()
            }
            // The safe call skips hiding if otpDialog is null.
            runnable.activity.otpDialog?.hide()
            return
        }
        if (runnable.activity.currentTask == null) {
            runnable.activity.currentTask = AppManager.getInstance().getCurrentTask(
                    runnable.activity,
                    runnable.activity.currentTaskJobId)
        }
        // checkOtp receives otpListener only when one was supplied; otherwise the overload without
        // it is used.
        if (runnable.otpListener != null) {
            runnable.activity.checkOtp(
                    backpack!!.getString("message"),
                    runnable.isPositive,
                    runnable.reason,
                    runnable.errorInLocationUpdate,
                    runnable.otpListener)
        } else
            runnable.activity.checkOtp(
                    backpack!!.getString("message"),
                    runnable.isPositive,
                    runnable.reason,
                    runnable.errorInLocationUpdate)
    }

    /**
     * Cancelling counts as an OTP failure: the same cleanup as the offline case runs, but the
     * dialog is not hidden here.
     */
    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
        runnable.activity.showLoading(false)
        if (runnable.activity.currentTask == null) {
            runnable.activity.currentTask = AppManager.getInstance().getCurrentTask(
                    runnable.activity,
                    runnable.activity.currentTaskJobId)
        }
        runnable.activity.resetSliders()
        if (runnable.otpListener != null) {
            runnable.otpListener.onOtpFailure()
        }
    }
}
