/*
 * Rebuilds a vertical list on every render: the label, then one CheckBox for each item decoded
 * from the field's JSON. Every tick updates that item and writes the whole list back as JSON, so
 * fleet_data holds all items with their current ticks.
 */
package com.obvalin.customview

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.utility.Utils

/**
 * A checklist field of the sign-up template: its label and a box for each item; the list with
 * the ticks is the field's fleet_data.
 */
class SignupTemplateChecklist(private val activity: VerificationActivity) : CustomField.Listener {
    private val root = LinearLayout(activity)

    override fun render(customField: CustomField): View {
        customField.setListener(this)
        root.orientation = LinearLayout.VERTICAL
        // Cleared so a repeat render does not stack rows.
        root.removeAllViews()
        root.addView(TextView(activity).also { it.text = customField.getLabelName(activity) })
        // Gson gives null for empty or null input, which falls back to an empty list, so only the
        // label is shown.
        val items: ArrayList<CustomFieldCheckListItem> = Gson().fromJson(Utils.assign(customField.fleet_data, customField.data),
                object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.type) ?: ArrayList()
        for (item in items) {
            val checkBox = CheckBox(activity)
            checkBox.text = item.value
            checkBox.isChecked = item.check
            checkBox.isEnabled = isEditable(customField)
            // Every box's listener shares the same items list, so ticks on different boxes add up
            // in what is written.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                item.setCheck(isChecked.toString())
                customField.fleet_data = Gson().toJson(items)
            }
            root.addView(checkBox)
        }
        return root
    }

    override fun getItemView(): View = root

    override fun getStatus(): Constants.ActionEvent = Constants.ActionEvent.NONE

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
