/*
 * Receives an asynchronous result: the data, or a failure message that may be null.
 */
package com.obvalin.utility.apis

interface ApiCallBack<T> {
    fun onDataObtained(data: T)

    fun onFailure(message: String?)
}
