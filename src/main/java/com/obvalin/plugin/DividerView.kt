package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The line beside a task that links it to the tasks of its group; its colour can change.
 */
class DividerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun setColor(color: Int) {
        setBackgroundColor(color)
    }
}
