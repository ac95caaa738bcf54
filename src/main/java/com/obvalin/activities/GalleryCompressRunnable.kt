package com.obvalin.activities

/**
 * Runs on the UI thread after a successful gallery copy.
 */
internal class GalleryCompressRunnable(private val parent: GalleryImageCopyRunnable) : Runnable {

    override fun run() {
        // Compression happens here, on the UI thread, after the copy.
        parent.cFIMVGallery.compressAndSaveImageBitmap()
    }
}
