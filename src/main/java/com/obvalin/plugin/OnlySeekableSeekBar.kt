package com.obvalin.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A slider that moves only when its thumb is dragged; a tap elsewhere on the track does nothing.
 */
class OnlySeekableSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && thumb != null) {
            val x = event.x.toInt() - paddingLeft + thumbOffset
            if (x < thumb.bounds.left || x > thumb.bounds.right) return false
        }
        return super.onTouchEvent(event)
    }
}
