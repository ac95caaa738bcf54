package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.utility.Utils

/**
 * Runs on the UI thread when the gallery picture could not be copied: the loader goes and the user
 * is told.
 */
internal class ImageUriCopyFailedRunnable(private val parent: ImageUriCopyRunnable) : Runnable {
    override fun run() {
        ProgressDialog.dismiss()
        Utils.snackBar(
                parent.taskDetailsActivity, Restring.getString(parent.taskDetailsActivity, R.string.could_not_read_from_source_text)
                + " , " + Restring.getString(parent.taskDetailsActivity, R.string.please_try_again_later), 0
        )
    }
}
