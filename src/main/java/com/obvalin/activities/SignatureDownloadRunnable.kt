/*
 * Downloads the callback's image URL on a worker thread and decodes it into the activity's
 * signatureBitmap.
 */
package com.obvalin.activities

import android.graphics.BitmapFactory
import java.net.URL

internal class SignatureDownloadRunnable(private val parent: SignatureImageCallback) : Runnable {
    override fun run() {
        try {
            val url = URL(parent.image)
            parent.activity.signatureBitmap = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
    }
}
