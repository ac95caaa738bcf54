/*
 * Builds the label and spinner once in init and only refills them on render, so reflect re-renders
 * the same views. A choice goes through saveChosenValue. A failure re-renders from the field,
 * whose fleet_data saveChosenValue leaves unchanged, so the stored option comes back.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField

/**
 * A drop-down custom field: the options are the comma-separated data, the chosen one is sent as
 * the field's value while the task can be worked on.
 */
class CustomFieldDropDownView(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val activity = customViewListener as Activity
    private val root = LinearLayout(activity)
    private val spinner = Spinner(activity, Spinner.MODE_DROPDOWN)
    private var customField: CustomField? = null
    /**
     * Status returned by getStatus; it stays NONE on the edit screen, where no request is made.
     */
    private var event: Constants.ActionEvent? = Constants.ActionEvent.NONE

    init {
        root.orientation = LinearLayout.VERTICAL
        root.addView(TextView(activity))
        root.addView(spinner)
    }

    override fun render(customField: CustomField): View {
        this.customField = customField
        customField.setListener(this)
        (root.getChildAt(0) as TextView).text = customField.getLabelName(activity)
        // Data "Red, Blue,,Green" gives ["-", "Red", "Blue", "Green"]; blank entries are dropped,
        // and null data gives only the placeholder.
        val options = listOf("-") + customField.data.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // The old listener is detached before the adapter and selection change, so refilling does
        // not trigger a save.
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, options)
        // Exact, case-sensitive match: fleet_data "Blue" selects 2, and anything not listed
        // selects the placeholder 0.
        spinner.setSelection(options.indexOf(customField.fleet_data).coerceAtLeast(0), false)
        spinner.isEnabled = customViewListener.currentTask!!.isEditable(customField, customViewListener is EditTaskActivity)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 and the value already held send nothing.
                if (position > 0 && options[position] != customField.fleet_data) save(options[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        return root
    }

    private fun save(value: String) {
        saveChosenValue(customViewListener, customField!!, value, {
            event = it
            if (it == Constants.ActionEvent.FAILED) render(customField!!)
        })
    }

    override fun getItemView(): View = root

    override fun getStatus(): Constants.ActionEvent? = event

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
