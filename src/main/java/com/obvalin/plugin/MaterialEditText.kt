package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The app's text field.
 */
class MaterialEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
