/*
 * Builds a one-button alert from values set on its Builder, then shows or dismisses it. The
 * Builder fills the private fields and build calls init, which turns them into a non-cancelable
 * platform dialog, so every setter must come before build. Pressing the button passes purpose to
 * the listener with no backpack. An activity that implements Listener becomes the listener by
 * default, and listener() replaces it, even with null.
 */
package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * A message with a single button; the listener hears when it is pressed.
 */
class AlertDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var title: String? = null
    private var message: String? = null
    private var button: String? = null
    private var purpose = 0
    private var mDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * activity is set in the Builder's constructor, so the !! holds for instances made through the
     * Builder.
     */
    private fun init(): AlertDialog {
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(button ?: Restring.getString(activity, R.string.ok_text)) { _, _ ->
                listener?.performPostAlertAction(purpose, null)
            }
            .create()
        return this
    }

    fun show() {
        // Comparing with false skips the show both for a null activity and for one that is
        // finishing.
        if (activity?.isFinishing == false) mDialog?.show()
    }

    fun dismiss() {
        mDialog?.dismiss()
    }

    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    class Builder(activity: Activity) {
        private val alertDialog = AlertDialog()

        init {
            alertDialog.activity = activity
            if (activity is Listener) {
                alertDialog.listener = activity
            }
        }

        fun title(title: String?): Builder {
            alertDialog.title = title
            return this
        }

        fun message(message: String?): Builder {
            alertDialog.message = message
            return this
        }

        fun button(button: String?): Builder {
            alertDialog.button = button
            return this
        }

        /**
         * The Int overload reads a string resource through Restring with the Builder's activity.
         */
        fun button(button: Int): Builder {
            return button(Restring.getString(alertDialog.activity, button))
        }

        fun purpose(purpose: Int): Builder {
            alertDialog.purpose = purpose
            return this
        }

        fun listener(listener: Listener?): Builder {
            alertDialog.listener = listener
            return this
        }

        fun build(): AlertDialog {
            return alertDialog.init()
        }
    }
}
