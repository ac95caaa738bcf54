/*
 * Runs on the UI thread after CompressImageRunnable and dismisses the progress dialog first. A
 * null image shows a cannot-read snackbar.
 */
package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.utility.Utils

internal class CompressedImageRunnable(private val parent: CompressImageRunnable, private val image: String?) : Runnable {

    override fun run() {
        ProgressDialog.dismiss()
        if (image == null) {
            Utils.snackBar(
                    parent.taskDetailsActivity, Restring.getString(parent.taskDetailsActivity, R.string.could_not_read_from_source_text),
                    parent.taskDetailsActivity.window.decorView.findViewById(android.R.id.content), 0
            )
            return
        }

        // A task that takes image captions opens the caption screen with the image and 538;
        // otherwise the image is sent at once with an empty caption.
        if (parent.taskDetailsActivity.currentTask!!.hasImagesCaption()) {
            parent.taskDetailsActivity.openAddCaptionsActivity(image, 538)
        } else {
            parent.taskDetailsActivity.sendImageToServer(image, "")
        }
    }
}
