/*
 * Compresses the activity's image and posts the result, which may be null, to the UI thread as a
 * CompressedImageRunnable.
 */
package com.obvalin.activities

internal class CompressImageRunnable(val taskDetailsActivity: TaskDetailsActivity) : Runnable {

    override fun run() {
        val image = taskDetailsActivity.imageUtils!!.compressImage()

        taskDetailsActivity.runOnUiThread(CompressedImageRunnable(this, image))
    }

}
