package com.obvalin.activities

/**
 * Runs on the UI thread once the gallery picture is copied; it is then compressed off the UI
 * thread and sent as the camera's pictures are.
 */
internal class ImageUriCopiedRunnable(private val parent: ImageUriCopyRunnable) : Runnable {
    override fun run() {
        Thread(CompressImageRunnable(parent.taskDetailsActivity)).start()
    }
}
