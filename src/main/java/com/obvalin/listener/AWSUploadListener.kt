/*
 * Receives the outcome of an upload: a url on success, or an error message.
 */
package com.obvalin.listener

interface AWSUploadListener {
    fun onUploaded(url: String)

    fun onError(error: String)
}
