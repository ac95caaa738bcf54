/*
 * Forwards press, release and cancel touches to the RecordView passed to setRecordView; until one
 * is set, touches do nothing.
 */
package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton

/**
 * Records while held: pressing starts the recording of its RecordView, releasing ends it.
 */
class RecordButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private var recordView: RecordView? = null

    fun setRecordView(recordView: RecordView) {
        this.recordView = recordView
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> recordView?.start()
            MotionEvent.ACTION_UP -> recordView?.finish()
            MotionEvent.ACTION_CANCEL -> recordView?.cancel()
        }
        // Returning true without calling super takes every touch, so the button's own click
        // handling and pressed state never run.
        return true
    }
}
