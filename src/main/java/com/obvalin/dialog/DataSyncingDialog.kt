/*
 * Builds a non-cancelable dialog holding a message, a horizontal progress bar and one button, then
 * lets the caller move the bar while it is shown. Progress runs on a 0 to 100 scale, so 75 fills
 * three quarters of the bar. The bar is only created in init, so setProgress does nothing before
 * build. The button reports purpose 0 with no backpack.
 */
package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import android.widget.ProgressBar
import com.obvalin.appdata.Restring

/**
 * Shows that the work done offline is being sent, with how much of it has gone; its button tells
 * the listener.
 */
class DataSyncingDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var message: String? = null
    private var button: String? = null
    private var progressBar: ProgressBar? = null
    private var mDialog: androidx.appcompat.app.AlertDialog? = null

    private fun init(): DataSyncingDialog {
        // The horizontal style attribute gives a bar that shows an amount; a plain ProgressBar
        // would only spin.
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        progressBar!!.max = 100
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            .setMessage(message)
            .setView(progressBar)
            .setCancelable(false)
            .setPositiveButton(button) { _, _ -> listener?.performPositiveAction(0, null) }
            .create()
        return this
    }

    fun show() {
        if (activity?.isFinishing == false) mDialog?.show()
    }

    fun dismiss() {
        mDialog?.dismiss()
    }

    fun setProgress(progress: Int) {
        progressBar?.progress = progress
    }

    /**
     * A fun interface, so a lambda can serve as the listener.
     */
    fun interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
    }

    class Builder(activity: Activity) {
        private val dataSyncingDialog = DataSyncingDialog()

        init {
            dataSyncingDialog.activity = activity
        }

        fun message(message: String?): Builder {
            dataSyncingDialog.message = message
            return this
        }

        fun button(button: Int): Builder {
            dataSyncingDialog.button = Restring.getString(dataSyncingDialog.activity, button)
            return this
        }

        fun listener(listener: Listener?): Builder {
            dataSyncingDialog.listener = listener
            return this
        }

        fun build(): DataSyncingDialog {
            return dataSyncingDialog.init()
        }
    }
}
