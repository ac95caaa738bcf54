/*
 * Handles the reply to a status change sent for the next task, keyed by intendedStatus and that
 * task. Success goes to afterTaskStatusChanged. A failure takes the same path when
 * isTaskCachingRequired says the change is to be cached; otherwise the task is saved to Realm if
 * it is stored, and checkNextOption is called for it.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.database.RealmOperations
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Callback for a status change on the next task in a chain.
 */
internal class NextTaskStatusResolver
(
        private val taskDetailsActivity: TaskDetailsActivity,
        private val intendedStatus: Int,
        private val mNextTask: Task, activity: Activity?, isProgressShowing: Boolean?
) :
        ResponseResolver<CommonResponse>(activity, isProgressShowing) {

    override fun success(commonResponse: CommonResponse) {
        taskDetailsActivity.afterTaskStatusChanged(intendedStatus, mNextTask)
    }

    override fun failure(error: APIError<*>) {
        if (taskDetailsActivity.isTaskCachingRequired(
                        intendedStatus, mNextTask
                )
        ) {
            taskDetailsActivity.afterTaskStatusChanged(intendedStatus, mNextTask)
        } else {
            RealmOperations.updateTaskIfExist(taskDetailsActivity, mNextTask)
            taskDetailsActivity.checkNextOption(mNextTask)
        }
    }

}
