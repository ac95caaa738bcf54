/*
 * Builds a two-button question from values set on its Builder: title, message, both labels and a
 * purpose number passed back with whichever button is pressed, so one listener can tell several
 * questions apart. build calls init, which fixes these values into a non-cancelable dialog, so
 * every setter must be called before it. An activity that implements Listener is chosen as the
 * listener when the Builder is made; listener() overrides that, and null silences both buttons.
 */
package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * A message with a positive and a negative choice; the listener hears which was taken.
 */
class OptionsDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var purpose = 0
    private var mDialog: androidx.appcompat.app.AlertDialog? = null

    private fun init(): OptionsDialog {
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveButton ?: Restring.getString(activity, R.string.ok_text)) { _, _ -> listener?.performPositiveAction(purpose, null) }
            .setNegativeButton(negativeButton ?: Restring.getString(activity, R.string.cancel_text)) { _, _ -> listener?.performNegativeAction(purpose, null) }
            .create()
        return this
    }

    fun show() {
        // Comparing with false skips the show when the activity is null or finishing.
        if (activity?.isFinishing == false) mDialog?.show()
    }

    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)

        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder(activity: Activity) {
        private val optionsDialog = OptionsDialog()

        init {
            optionsDialog.activity = activity
            if (activity is Listener) {
                optionsDialog.listener = activity
            }
        }

        fun title(title: String?): Builder {
            optionsDialog.title = title
            return this
        }

        fun message(message: String?): Builder {
            optionsDialog.message = message
            return this
        }

        /**
         * The Int overloads look the text up as a string resource through Restring with the same
         * activity and then act as the String versions.
         */
        fun message(message: Int): Builder {
            return message(Restring.getString(optionsDialog.activity, message))
        }

        fun positiveButton(positiveButton: String?): Builder {
            optionsDialog.positiveButton = positiveButton
            return this
        }

        fun positiveButton(positiveButton: Int): Builder {
            return positiveButton(Restring.getString(optionsDialog.activity, positiveButton))
        }

        fun negativeButton(negativeButton: String?): Builder {
            optionsDialog.negativeButton = negativeButton
            return this
        }

        fun negativeButton(negativeButton: Int): Builder {
            return negativeButton(Restring.getString(optionsDialog.activity, negativeButton))
        }

        fun purpose(purpose: Int): Builder {
            optionsDialog.purpose = purpose
            return this
        }

        fun listener(listener: Listener?): Builder {
            optionsDialog.listener = listener
            return this
        }

        fun build(): OptionsDialog {
            return optionsDialog.init()
        }
    }
}
