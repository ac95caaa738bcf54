/*
 * Shows one CheckBox whose ticks are written straight into the field. No request is made, so
 * getStatus is always NONE.
 */
package com.obvalin.customview

import android.view.View
import android.widget.CheckBox
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.model.CustomField
import com.obvalin.utility.Utils

/**
 * A yes/no field of the sign-up template: "true" or "false" as its fleet_data.
 */
class SignupTemplateCheckbox(private val activity: VerificationActivity) : CustomField.Listener {
    /**
     * One box per instance, reused by every render.
     */
    private val checkBox = CheckBox(activity)

    override fun render(customField: CustomField): View {
        customField.setListener(this)
        checkBox.text = customField.getLabelName(activity)
        // Only text equal to "true", ignoring case, ticks the box.
        checkBox.isChecked = Utils.assign(customField.fleet_data, customField.data).toBoolean()
        checkBox.isEnabled = isEditable(customField)
        checkBox.setOnCheckedChangeListener { _, isChecked -> customField.fleet_data = isChecked.toString() }
        return checkBox
    }

    override fun getItemView(): View = checkBox

    override fun getStatus(): Constants.ActionEvent = Constants.ActionEvent.NONE

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
