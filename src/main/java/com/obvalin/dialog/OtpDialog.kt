package com.obvalin.dialog

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.listener.OtpListener

/**
 * Asks for the customer's one-time code; the listener gets the code, or null when the dialog is
 * cancelled.
 */
class OtpDialog(private val activity: Activity, private val listener: OtpListener) {
    private val etOtp = EditText(activity)
    private val mDialog: androidx.appcompat.app.AlertDialog

    init {
        etOtp.inputType = InputType.TYPE_CLASS_NUMBER
        etOtp.hint = Restring.getString(activity, R.string.enter_otp_text)
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(Restring.getString(activity, R.string.customer_otp_text))
            .setView(etOtp)
            .setCancelable(false)
            .setPositiveButton(Restring.getString(activity, R.string.verify_text), null)
            .setNegativeButton(Restring.getString(activity, R.string.cancel_text)) { _, _ -> onDialogCancel() }
            .create()
        mDialog.setOnShowListener {
            // The dialog stays open while the code is checked, so a wrong code can be typed again.
            mDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                listener.onDismiss(true, etOtp.text.toString().trim())
            }
        }
    }

    fun show(isResend: Boolean, message: String?) {
        if (!activity.isFinishing) mDialog.show()
    }

    fun hide() {
        mDialog.dismiss()
    }

    fun clearOtp() {
        etOtp.setText("")
    }

    fun onDialogCancel() {
        if (mDialog.isShowing) mDialog.dismiss()
        listener.onDismiss(false, null)
    }
}
