package com.obvalin.activities

import android.app.Activity
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Response handler for a status chosen from the task's menu: once the server has it, the task
 * screen shows the new status; a refusal is shown by the resolver.
 */
internal class ApiUpdateJobStatusCallback(
    private val taskDetailsActivity: TaskDetailsActivity,
    private val status: Int,
    activity: Activity?,
    isProgressShowing: Boolean?
) : ResponseResolver<CommonResponse>(activity, isProgressShowing) {

    override fun success(commonResponse: CommonResponse) {
        taskDetailsActivity.updateTask(status, true)
    }

    override fun failure(error: APIError<*>) {
    }
}
