/*
 * Renders one CheckBox that is reused on every render. Each change is sent through
 * saveChosenValue, and the last save state is recorded so getStatus can report it.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.utility.Utils

/**
 * A yes/no custom field: each tick or untick is sent as "true" or "false" while the task can be
 * worked on.
 */
class CustomFieldCheckBox(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val activity = customViewListener as Activity
    private val checkBox = CheckBox(activity)
    private var customField: CustomField? = null
    /**
     * Starts at NONE and stays there on the edit screen, where saveChosenValue keeps the value
     * without a request.
     */
    private var event: Constants.ActionEvent? = Constants.ActionEvent.NONE

    override fun render(customField: CustomField): View {
        this.customField = customField
        customField.setListener(this)
        val task = customViewListener.currentTask!!
        checkBox.text = customField.getLabelName(activity)
        // The listener is removed before the tick is restored, so re-rendering through reflect
        // does not send the stored value again.
        checkBox.setOnCheckedChangeListener(null)
        // Only text equal to "true", ignoring case, ticks the box.
        checkBox.isChecked = Utils.assign(customField.fleet_data, customField.data).toBoolean()
        checkBox.isEnabled = task.isEditable(customField, customViewListener is EditTaskActivity)
        checkBox.setOnCheckedChangeListener { _, isChecked -> save(isChecked.toString()) }
        return checkBox
    }

    private fun save(value: String) {
        saveChosenValue(customViewListener, customField!!, value, { event = it })
    }

    override fun getItemView(): View = checkBox

    override fun getStatus(): Constants.ActionEvent? = event

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
