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
import com.obvalin.appdata.Dependencies
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError

/**
 * A drop-down custom field: the options are the comma-separated data, the chosen one is sent as
 * the field's value while the task can be worked on.
 */
class CustomFieldDropDownView(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val activity = customViewListener as Activity
    private val root = LinearLayout(activity)
    private val spinner = Spinner(activity, Spinner.MODE_DROPDOWN)
    private var customField: CustomField? = null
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
        val options = listOf("-") + customField.data.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, options)
        spinner.setSelection(options.indexOf(customField.fleet_data).coerceAtLeast(0), false)
        spinner.isEnabled = customViewListener.currentTask!!.isEditable(customField, customViewListener is EditTaskActivity)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0 && options[position] != customField.fleet_data) save(options[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        return root
    }

    private fun save(value: String) {
        // The edit screen sends all its fields together when it is saved.
        if (customViewListener is EditTaskActivity) {
            customField!!.fleet_data = value
            return
        }
        event = Constants.ActionEvent.UPDATING
        val params = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), value)
            .add("access_token", Dependencies.getAccessToken(activity))
            .add("job_id", customViewListener.currentTask!!.job_id)
            .add("lat", LocationUtils.getLATITUDE(activity))
            .add("lng", LocationUtils.getLONGITUDE(activity))
        RestClient.getApiInterface(activity).updateCustomFields(params.build().map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL
                customField!!.fleet_data = value
            }

            override fun failure(error: APIError<*>) {
                event = Constants.ActionEvent.FAILED
                render(customField!!)
            }
        })
    }

    override fun getItemView(): View = root

    override fun getStatus(): Constants.ActionEvent? = event

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
