package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A grid as tall as all its rows, for a grid inside a scrolling or wrapping layout.
 */
class MyGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
