package com.obvalin.customview

import android.app.Activity
import android.view.View
import android.widget.CheckBox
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
import com.obvalin.utility.Utils

/**
 * A yes/no custom field: each tick or untick is sent as "true" or "false" while the task can be
 * worked on.
 */
class CustomFieldCheckBox(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val activity = customViewListener as Activity
    private val checkBox = CheckBox(activity)
    private var customField: CustomField? = null
    private var event: Constants.ActionEvent? = Constants.ActionEvent.NONE

    override fun render(customField: CustomField): View {
        this.customField = customField
        customField.setListener(this)
        val task = customViewListener.currentTask!!
        checkBox.text = customField.getLabelName(activity)
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = Utils.assign(customField.fleet_data, customField.data).toBoolean()
        checkBox.isEnabled = task.isEditable(customField, customViewListener is EditTaskActivity)
        checkBox.setOnCheckedChangeListener { _, isChecked -> save(isChecked.toString()) }
        return checkBox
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
            }
        })
    }

    override fun getItemView(): View = checkBox

    override fun getStatus(): Constants.ActionEvent? = event

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
