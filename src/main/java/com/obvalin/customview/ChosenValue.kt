package com.obvalin.customview

import android.app.Activity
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
 * Sends a value chosen in a field's view (checkbox, drop-down, conditional field) and keeps it on
 * the field once the backend has it; on the edit screen it is only kept, as that screen sends all
 * its fields together when saved. The state of the save goes to onEvent, and onSaved runs once the
 * value is kept.
 */
internal fun saveChosenValue(customViewListener: CustomViewListener, customField: CustomField, value: String,
                             onEvent: (Constants.ActionEvent) -> Unit, onSaved: () -> Unit = {}) {
    if (customViewListener is EditTaskActivity) {
        customField.fleet_data = value
        onSaved()
        return
    }
    val activity = customViewListener as Activity
    onEvent(Constants.ActionEvent.UPDATING)
    val params = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), value)
        .add("access_token", Dependencies.getAccessToken(activity))
        .add("job_id", customViewListener.currentTask!!.job_id)
        .add("lat", LocationUtils.getLATITUDE(activity))
        .add("lng", LocationUtils.getLONGITUDE(activity))
    RestClient.getApiInterface(activity).updateCustomFields(params.build().map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
        override fun success(commonResponse: CommonResponse) {
            onEvent(Constants.ActionEvent.SUCCESSFUL)
            customField.fleet_data = value
            onSaved()
        }

        override fun failure(error: APIError<*>) {
            onEvent(Constants.ActionEvent.FAILED)
        }
    })
}
