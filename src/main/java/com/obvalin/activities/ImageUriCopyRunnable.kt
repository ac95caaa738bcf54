/*
 * Copies the file behind the intent's URI through the activity's image utilities. Then, on the UI
 * thread, it posts ImageUriCopiedRunnable, or ImageUriCopyFailedRunnable after an IOException.
 */
package com.obvalin.activities

import android.content.Intent
import java.io.IOException

internal class ImageUriCopyRunnable(val taskDetailsActivity: TaskDetailsActivity, private val data: Intent?) : Runnable {

    override fun run() {
        try {
            taskDetailsActivity.imageUtils!!.copyFileFromUri(data!!.data)
            taskDetailsActivity.runOnUiThread(ImageUriCopiedRunnable(this))
        } catch (e: IOException) {
            e.printStackTrace()
            taskDetailsActivity.runOnUiThread(ImageUriCopyFailedRunnable(this))
        }

    }
}
