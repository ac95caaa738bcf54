/*
 * Posted on the UI thread by GalleryImageCopyRunnable when copying the picked file throws an
 * IOException; it closes the progress dialog and shows a cannot-read snackbar asking the user to
 * try later.
 */
package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.utility.Utils

internal class GalleryCopyErrorRunnable(private val parent: GalleryImageCopyRunnable) : Runnable {

    override fun run() {
        ProgressDialog.dismiss()
        Utils.snackBar(
                parent.taskDetailsActivity, Restring.getString(parent.taskDetailsActivity, R.string.could_not_read_from_source_text)
                + " , " + Restring.getString(parent.taskDetailsActivity, R.string.please_try_again_later), 0
        )
    }
}
