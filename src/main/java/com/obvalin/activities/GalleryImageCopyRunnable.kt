/*
 * Copies the picked gallery file from the intent's URI through the field view's image utilities.
 * Then, on the UI thread, it starts compression with GalleryCompressRunnable, or after an
 * IOException it reports the error with GalleryCopyErrorRunnable.
 */
package com.obvalin.activities

import android.content.Intent
import com.obvalin.customview.CustomFieldImageView
import java.io.IOException

internal class GalleryImageCopyRunnable(val taskDetailsActivity: TaskDetailsActivity, val imageFieldView: CustomFieldImageView, private val data: Intent?) : Runnable {

    override fun run() {
        try {
            imageFieldView.getImageUtils().copyFileFromUri(data!!.data)
            taskDetailsActivity.runOnUiThread(GalleryCompressRunnable(this))
        } catch (e: IOException) {
            e.printStackTrace()
            taskDetailsActivity.runOnUiThread(GalleryCopyErrorRunnable(this))
        }

    }
}
