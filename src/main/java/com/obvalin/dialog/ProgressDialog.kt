/*
 * Keeps at most one full-screen translucent spinner in a shared static slot: show first dismisses
 * any previous one, and dismiss empties the slot even when dismissing throws.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/**
 * The one loading indicator shown while a request runs.
 */
class ProgressDialog {

    companion object {
        private var mDialog: Dialog? = null

        @JvmStatic
        fun show(activity: Activity) {
            dismiss()
            // A finishing activity leaves the slot empty.
            if (activity.isFinishing) return
            mDialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar).apply {
                setContentView(ProgressBar(activity))
                setCancelable(false)
                show()
            }
        }

        @JvmStatic
        fun dismiss() {
            try {
                mDialog?.dismiss()
            } catch (e: Exception) {
            }
            mDialog = null
        }
    }
}
