package com.obvalin.customview

import android.app.Activity
import android.view.View
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.utility.ImageUtils

/**
 * Placeholder until the custom field views come with their own issue (the view itself waits in src/pending): it shows no view.
 */
class CustomFieldImageView(private val customViewListener: CustomViewListener) : CustomField.Listener {

    val imageUtils = ImageUtils(customViewListener as Activity)

    override fun render(customField: CustomField): View? = null

    override fun getItemView(): View? = null

    override fun getStatus(): Constants.ActionEvent? = null

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
    }

    fun compressAndSaveImageBitmap() {
    }

    fun updateAndSaveCustomField(image: String?, caption: String) {
    }

    fun deleteImage(position: Int) {
    }
}
