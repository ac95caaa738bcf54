package com.obvalin.plugin

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.obvalin.listener.OnRecordListener

/**
 * Shows that a recording runs while its RecordButton is held, and tells the listener how it
 * ended: released after a second or more, released sooner, or cancelled.
 */
class RecordView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var onRecordListener: OnRecordListener? = null
    private var startTime = 0L

    fun setOnRecordListener(onRecordListener: OnRecordListener) {
        this.onRecordListener = onRecordListener
    }

    internal fun start() {
        startTime = SystemClock.elapsedRealtime()
        text = "\u25CF"
        onRecordListener?.onStart()
    }

    internal fun finish() {
        text = ""
        val recordTime = SystemClock.elapsedRealtime() - startTime
        if (recordTime < 1000) onRecordListener?.onLessThanSecond() else onRecordListener?.onFinish(recordTime)
    }

    internal fun cancel() {
        text = ""
        onRecordListener?.onCancel()
    }
}
