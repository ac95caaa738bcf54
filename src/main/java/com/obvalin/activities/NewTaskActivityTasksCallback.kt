package com.obvalin.activities

import android.app.Activity
import com.obvalin.model.NewTaskData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Response handler for the request of offered tasks: it keeps the answer as the screen's and the
 * app's offered tasks and shows them; without an answer the screen has nothing to show and closes.
 */
class NewTaskActivityTasksCallback(private val newTaskActivity: NewTaskActivity, private val showLoader: Boolean, activity: Activity?, showProgress: Boolean?, cancellable: Boolean?) : ResponseResolver<CommonResponse>(activity, showProgress, cancellable) {
    override fun success(commonResponse: CommonResponse) {
        val newTaskData = commonResponse.toResponseModel(NewTaskData::class.java)
        newTaskActivity.newTaskData = newTaskData
        newTaskActivity.newTasksCount = newTaskData?.newTasks?.size ?: 0
        newTaskActivity.appManager.setGlobalNewTaskData(newTaskData)
        newTaskActivity.populateData()
    }

    override fun failure(error: APIError<*>) {
        newTaskActivity.newTasksCount = 0
        newTaskActivity.render(null, null, 100, false)
    }
}
