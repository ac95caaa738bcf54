/*
 * Builds the label and spinner once in init and refills them on each render. A choice is written
 * into the field's fleet_data without a request, so getStatus is always NONE.
 */
package com.obvalin.customview

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.model.CustomField

/**
 * A drop-down field of the sign-up template: the options are the comma-separated data, the chosen
 * one is the field's fleet_data.
 */
class SignupTemplateDropDown(private val activity: VerificationActivity) : CustomField.Listener {
    private val root = LinearLayout(activity)
    private val spinner = Spinner(activity, Spinner.MODE_DROPDOWN)

    init {
        root.orientation = LinearLayout.VERTICAL
        root.addView(TextView(activity))
        root.addView(spinner)
    }

    override fun render(customField: CustomField): View {
        customField.setListener(this)
        (root.getChildAt(0) as TextView).text = customField.getLabelName(activity)
        // Data "A, B,,C" gives ["-", "A", "B", "C"]; position 0 is a placeholder.
        val options = listOf("-") + customField.data.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // The listener is detached first, so the refill does not write a selection.
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(activity, R.layout.layout_custom_field_drop_down_list_item, options)
        // Exact match only: a fleet_data that is not among the options, null included, selects the
        // placeholder.
        spinner.setSelection(options.indexOf(customField.fleet_data).coerceAtLeast(0), false)
        spinner.isEnabled = isEditable(customField)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing the placeholder leaves fleet_data as it was, so a choice cannot be
                // cleared here.
                if (position > 0) customField.fleet_data = options[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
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
