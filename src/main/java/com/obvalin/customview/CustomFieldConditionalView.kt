/*
 * Rebuilds a vertical layout on each render: first the checkbox, or the label and spinner, then a
 * nested container for child fields. Both controls save through saveChosenValue. A success re-runs
 * showChildren for the new value. Child fields get new view objects of their own type every time,
 * and conditional children nest the same way.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField

/**
 * A conditional custom field: a drop-down of the values of its child items, or a checkbox
 * ("true"/"false"). The chosen value is sent, and the fields of the child item with that value are
 * shown below it, each sent under this field's label.
 */
class CustomFieldConditionalView(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val activity = customViewListener as Activity
    private val root = LinearLayout(activity)
    private val children = LinearLayout(activity)
    private var customField: CustomField? = null
    /**
     * Last state reported by saveChosenValue, returned by getStatus; NONE until a save starts.
     */
    private var event: Constants.ActionEvent? = Constants.ActionEvent.NONE

    init {
        root.orientation = LinearLayout.VERTICAL
        children.orientation = LinearLayout.VERTICAL
    }

    override fun render(customField: CustomField): View {
        this.customField = customField
        customField.setListener(this)
        // The root is emptied first, so a repeat render from reflect or after a failure does not
        // stack controls.
        root.removeAllViews()
        val editable = customViewListener.currentTask!!.isEditable(customField, customViewListener is EditTaskActivity)
        if (customField.data_type == "Conditional-Checkbox") {
            val checkBox = CheckBox(activity)
            checkBox.text = customField.getLabelName(activity)
            // The box is new on each render, so setting the tick before its listener is attached
            // sends nothing.
            checkBox.isChecked = customField.fleet_data.toBoolean()
            checkBox.isEnabled = editable
            checkBox.setOnCheckedChangeListener { _, isChecked -> save(isChecked.toString()) }
            root.addView(checkBox)
        } else {
            val label = TextView(activity)
            label.text = customField.getLabelName(activity)
            // Position 0 is a "-" placeholder, so child value i sits at position i + 1.
            val options = listOf("-") + customField.childItemList.map { it.value }
            val spinner = Spinner(activity, Spinner.MODE_DROPDOWN)
            spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, options)
            // Matching ignores case: fleet_data "yes" with options ["-", "Yes", "No"] selects 1.
            // No match, null included, gives -1 and falls back to the placeholder.
            spinner.setSelection(options.indexOfFirst { it.equals(customField.fleet_data, true) }.coerceAtLeast(0), false)
            spinner.isEnabled = editable
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Skips the placeholder and the value already held, so the selection set
                    // during render does not send it again.
                    if (position > 0 && !options[position].equals(customField.fleet_data, true)) save(options[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            root.addView(label)
            root.addView(spinner)
        }
        // The children container always goes last, below the control.
        root.addView(children)
        showChildren()
        return root
    }

    /**
     * The fields of the chosen value, each in the view of its type.
     */
    private fun showChildren() {
        children.removeAllViews()
        for (childItem in customField!!.childItemList) {
            // Only child items whose value matches fleet_data, ignoring case, are shown, and every
            // match adds all of its items.
            if (!childItem.value.equals(customField!!.fleet_data, true)) continue
            for (child in childItem.items) {
                child.setParentLabel(customField!!.label)
                // A type with no branch here gives no view and is skipped.
                val childView: View? = when (child.data_type) {
                    "Telephone", "Number", "URL", "Text", "Email", "Barcode" -> CustomFieldTextView(customViewListener).render(child)
                    "Dropdown" -> CustomFieldDropDownView(customViewListener).render(child)
                    "Checkbox" -> CustomFieldCheckBox(customViewListener).render(child)
                    "Date", "Datetime-Past", "Date-Past", "Date-Today", "Datetime-Future", "Date-Future", "Date-Time" -> CustomFieldCalendarView(customViewListener).render(child)
                    "Conditional-Dropdown", "Conditional-Checkbox" -> CustomFieldConditionalView(customViewListener).render(child)
                    else -> null
                }
                if (childView != null) children.addView(childView)
            }
        }
    }

    private fun save(value: String) {
        saveChosenValue(customViewListener, customField!!, value, {
            event = it
            // saveChosenValue changes fleet_data only on success, so this re-render shows the
            // previous value again.
            if (it == Constants.ActionEvent.FAILED) render(customField!!)
        }, { showChildren() })
    }

    override fun getItemView(): View = root

    override fun getStatus(): Constants.ActionEvent? = event

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
