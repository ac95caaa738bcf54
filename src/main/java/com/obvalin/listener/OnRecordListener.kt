/*
 * Follows a recording through its start, cancel, finish with recorded time, or too-short end.
 */
package com.obvalin.listener

interface OnRecordListener {
    fun onStart()

    fun onCancel()

    fun onFinish(recordTime: Long)

    fun onLessThanSecond()
}
