/*
 * Builds a non-cancelable dialog around a single EditText with a hint and two caller-labelled
 * buttons. The positive button packs the typed text, untrimmed and possibly empty, into a new
 * Bundle under the key message and passes it with purpose 0; the negative button passes purpose 0
 * with no backpack. All settings are read in init, so they must be set before build, and the
 * listener is only what listener() supplies.
 */
package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import android.widget.EditText

/**
 * Asks for a line of text; the listener gets it under "message".
 */
class TextInputDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var hint: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var mDialog: androidx.appcompat.app.AlertDialog? = null

    private fun init(): TextInputDialog {
        // The box is created here and captured by the positive handler, which reads its text when
        // the button is pressed, not when the dialog is built.
        val etMessage = EditText(activity)
        etMessage.hint = hint
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            .setView(etMessage)
            .setCancelable(false)
            .setPositiveButton(positiveButton) { _, _ ->
                val backpack = Bundle()
                backpack.putString("message", etMessage.text.toString())
                listener?.performPositiveAction(0, backpack)
            }
            .setNegativeButton(negativeButton) { _, _ -> listener?.performNegativeAction(0, null) }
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
        private val textInputDialog = TextInputDialog()

        init {
            textInputDialog.activity = activity
        }

        fun hint(hint: String?): Builder {
            textInputDialog.hint = hint
            return this
        }

        fun positiveButton(positiveButton: String?): Builder {
            textInputDialog.positiveButton = positiveButton
            return this
        }

        fun negativeButton(negativeButton: String?): Builder {
            textInputDialog.negativeButton = negativeButton
            return this
        }

        fun listener(listener: Listener?): Builder {
            textInputDialog.listener = listener
            return this
        }

        fun build(): TextInputDialog {
            return textInputDialog.init()
        }
    }
}
