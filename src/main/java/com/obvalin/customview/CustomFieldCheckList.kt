package com.obvalin.customview

import android.view.View
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField

/**
 * Placeholder until the custom field views come with their own issue: it shows no view.
 */
class CustomFieldCheckList(private val customViewListener: CustomViewListener) : CustomField.Listener {

    override fun render(customField: CustomField): View? = null

    override fun getItemView(): View? = null

    override fun getStatus(): Constants.ActionEvent? = null

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
    }

    fun updateCustomField(customField: CustomField) {
    }
}
