package com.obvalin.plugin

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical list layout for the offered tasks.
 */
class LinearLayoutManagerWithSmoothScroller(context: Context) : LinearLayoutManager(context)
