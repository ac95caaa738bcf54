/*
 * Opens the OTP dialog on the activity and carries the listener, flags and reason that
 * OtpDialogListener later passes to checkOtp.
 */
package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OtpDialog
import com.obvalin.listener.OtpListener
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

internal class ShowOtpDialogRunnable(val activity: TaskDetailsActivity, val otpListener: OtpListener?, val isPositive: Boolean, val reason: String?, val errorInLocationUpdate: Boolean) : Runnable {
    override fun run() {
        // Being offline only warns; the dialog still opens, and the positive button checks
        // connectivity again.
        if (!NetworkUtils.isDeviceOnline(activity)) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.not_connected_to_internet_text))
        }
        // currentTask must be non-null here. Its job id is saved so that the listener can reload
        // the task later.
        activity.currentTaskJobId = activity.currentTask!!.job_id
        activity.otpDialog = OtpDialog.Builder(activity).listener(OtpDialogListener(this)).build()
        activity.otpDialog!!.show()
    }
}
