/*
 * A Picasso callback for the signature image. On success it sets the signature area clickable only
 * for an editable task, then downloads the same URL into a bitmap on a new thread. On error it
 * only logs.
 */
package com.obvalin.activities

import com.squareup.picasso.Callback
import com.obvalin.utility.Log

class SignatureImageCallback internal constructor(val activity: TaskDetailsActivity, val image: String) : Callback {
    override fun onSuccess() {
        // A null current task counts as not editable.
        activity.rlSignatureImage!!.isClickable = activity.currentTask?.isEditable
                ?: false
        Log.e(activity.TAG, "Image Load Success")
        Thread(SignatureDownloadRunnable(this)).start()
    }

    override fun onError(e: Exception) {
        Log.e(activity.TAG, "Image Load Error")
    }
}
