/*
 * Handles the server reply to a request that changes the current task's status, and updates
 * TaskDetailsActivity according to the returned status code. Both callbacks first clear the
 * activity's isStatusChangeInProgress flag. A PICK_UP_INCOMPLETE code opens a dialog whose
 * PickupIncompleteDialogListener reaches the activity through this resolver. A TASK_DELETED code
 * closes the screen. Any other code records the new status on the current task and its parent
 * tasks, then either starts the next status change or calls updateTask. On failure the loader and
 * sliders are reset on the UI thread, and a network error may go to onFailureToUpdateTask instead
 * of a snackbar.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * intendedStatus is the TaskStatus value that was requested and is written into job_status as a
 * string; isPositive is passed unchanged to updateTask.
 */
internal class ChangeTaskStatusResolver(
    val taskDetailsActivity: TaskDetailsActivity,
    private val intendedStatus: Int,
    private val isPositive: Boolean,
    activity: Activity
) : ResponseResolver<CommonResponse>(activity) {

    override fun success(commonResponse: CommonResponse) {
        taskDetailsActivity.isStatusChangeInProgress = false
        if (Codes.StatusCode.get(commonResponse.status) == Codes.StatusCode.PICK_UP_INCOMPLETE) {
            val universalPojo: UniversalPojo = commonResponse.toResponseModel(UniversalPojo::class.java)!!
            val jobId = universalPojo.getJobId()
            // When the response has no job id, no dialog is shown and this callback does nothing
            // more.
            if (jobId != null) {
                OptionsDialog.Builder(taskDetailsActivity)
                    .message(
                        Restring.getString(taskDetailsActivity, R.string.pickup_not_completed) + " " +
                                Restring.getString(taskDetailsActivity, R.string.first_text)
                    )
                    .positiveButton(R.string.go_to_pickup_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(PickupIncompleteDialogListener(this, jobId))
                    .build()
                    .show()
            }
        } else {
            if (Codes.StatusCode.get(commonResponse.status) == Codes.StatusCode.TASK_DELETED) {
                Utils.snackBar(taskDetailsActivity, commonResponse.message, 0)
                taskDetailsActivity.taskDeleted = true
                taskDetailsActivity.performBackAction(true)
            } else {
                // The response body is read as a JobEarningsReport only for a change to
                // SUCCESSFUL; for other statuses the activity keeps its previous report.
                if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                    taskDetailsActivity.jobEarningsReport = commonResponse.toResponseModel(
                        JobEarningsReport::class.java
                    )
                }
                // Accept and decline are copied to every parent task, and each one is saved to
                // Realm if it is already stored; parentTasksList must be non-null here.
                if (intendedStatus == Constants.TaskStatus.ACCEPTED.value || intendedStatus == Constants.TaskStatus.DECLINED.value) {
                    for (task in taskDetailsActivity.parentTasksList!!) {
                        task.job_status = intendedStatus.toString() + ""
                        RealmOperations.updateTaskIfExist(taskDetailsActivity, task)
                    }
                }
                if (taskDetailsActivity.parentTasksList != null && taskDetailsActivity.parentTasksList!!.size == 2)
                    taskDetailsActivity.reloadRelatedTask = true
                taskDetailsActivity.currentTask!!.job_status = intendedStatus.toString() + ""
                // For on-demand fleets with a non-taxi task, when the next status is start, no
                // task is in progress and the before-start step is off, the start is requested at
                // once and updateTask is skipped for this change.
                if (taskDetailsActivity.fleetInfo != null && taskDetailsActivity.fleetInfo!!.isOnDemand && !taskDetailsActivity.currentTask!!.isTaxiTask) {
                    if (!taskDetailsActivity.isBeforeStartEnable(taskDetailsActivity.currentTask)
                        && !taskDetailsActivity.isAnyTaskInProgress && taskDetailsActivity.currentTask!!.isNextStatusIsStart
                    ) {
                        taskDetailsActivity.performChangeTaskStatus(true, "", false)
                        return
                    }
                }
                taskDetailsActivity.updateTask(intendedStatus, isPositive)
            }
        }
    }

    override fun failure(error: APIError<*>) {
        taskDetailsActivity.isStatusChangeInProgress = false
        // Loader, slider and touch state are reset on the UI thread since this callback may run
        // elsewhere.
        taskDetailsActivity.runOnUiThread {
            taskDetailsActivity.setCurrentTouchedView(null)
            taskDetailsActivity.showLoading(false)
            taskDetailsActivity.resetSliders()
        }
        // A network error goes to onFailureToUpdateTask on the UI thread only when the task needs
        // caching; every other error shows the server message in a snackbar.
        if (Codes.StatusCode.get(error.statusCode) == Codes.StatusCode.NETWORK_ERROR) {
            if (taskDetailsActivity.appManager.isCachingRequiredForTask(
                    taskDetailsActivity
                )
            ) {
                taskDetailsActivity.runOnUiThread { taskDetailsActivity.onFailureToUpdateTask() }
            } else {
                Utils.snackBar(taskDetailsActivity, error.message, 0)
            }
        } else {
            Utils.snackBar(taskDetailsActivity, error.message, 0)
        }
    }
}
