/*
 * Builds a fixed yes/no question: the message and both button labels come from string resources,
 * and only the activity and listener can be set through the Builder. Either answer reaches the
 * listener with purpose 0 and no backpack. Unlike AlertDialog, an activity is not taken as the
 * listener on its own, so listener() must be called for answers to be heard. Back and outside taps
 * cannot cancel it, leaving the two buttons as the only way out.
 */
package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * Asks the user to confirm an action; the listener hears the answer.
 */
class ConfirmationDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var mDialog: androidx.appcompat.app.AlertDialog? = null

    private fun init(): ConfirmationDialog {
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            .setMessage(Restring.getString(activity, R.string.are_you_sure_text))
            .setCancelable(false)
            .setPositiveButton(Restring.getString(activity, R.string.yes_text)) { _, _ -> listener?.performPositiveAction(0, null) }
            .setNegativeButton(Restring.getString(activity, R.string.no_text)) { _, _ -> listener?.performNegativeAction(0, null) }
            .create()
        return this
    }

    fun show() {
        if (activity?.isFinishing == false) mDialog?.show()
    }

    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)

        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder(activity: Activity) {
        private val confirmationDialog = ConfirmationDialog()

        init {
            confirmationDialog.activity = activity
        }

        fun listener(listener: Listener?): Builder {
            confirmationDialog.listener = listener
            return this
        }

        fun build(): ConfirmationDialog {
            return confirmationDialog.init()
        }
    }
}
