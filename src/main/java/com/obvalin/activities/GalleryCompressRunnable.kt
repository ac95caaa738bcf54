package com.obvalin.activities

/**
 * Runs on the UI thread after a successful gallery copy.
 */
internal class GalleryCompressRunnable(private val parent: GalleryImageCopyRunnable) : Runnable {

    override fun run() {
        // Compression starts here, after the copy, and runs off the UI thread.
        parent.imageFieldView.compressAndSaveImageBitmap()
    }
}
