/*
 * Shows one task's details and lets the user act on it through a popup menu, a PDF export,
 * related-task navigation, an earnings screen and a masked call. Most methods read currentTask
 * with !!, so it must be set before any of them runs. openEarningsActivity and the related-task
 * paths replace currentTask, and the local switch and the earnings screen also copy it into
 * appManager.currentTask. Related tasks are cached in parentTasksList, whose entries are
 * overwritten in place when newer copies arrive. Server calls are asynchronous, and their success
 * callbacks change what is on screen.
 */
package com.obvalin.activities

import android.Manifest
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvalin.R
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.services.DownloadService
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.File
import java.util.Locale

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {

    companion object

    /**
     * Current Task instance.
     */
    var currentTask: Task? = null
    private var fleetInfo: FleetInfo? = null
    /**
     * Contain all the financial detail of job.
     */
    private var jobEarningsReport: JobEarningsReport? = null
    /**
     * Keeps the task that was on screen before openEarningsActivity replaced currentTask with the
     * next task.
     */
    private var lastTask: Task? = null
    /**
     * When true, renderRelatedTask fetches from the server instead of using the cached list, and
     * passes the flag on to RelatedTaskActivity.
     */
    private var reloadRelatedTask = false
    /**
     * Cached related tasks; renderRelatedTask dereferences it with !!, so it must be set before
     * related-task navigation is used.
     */
    private var parentTasksList: ArrayList<Task>? = null
    /**
     * Assigned only when the fleet works in sequential mode, from the isTaskEditable function of
     * the same name.
     */
    private var isTaskEditable = false


    /**
     * Shows a popup menu of task options.
     * Different options are displayed based on current job status.
     */
    private fun openTaskOptions() {
        // The popup is anchored to vHiddenView and aligned with Gravity.END, so its position
        // depends on that view, not on the view that was tapped.
        val view = findViewById<View>(R.id.vHiddenView)
        val popup = PopupMenu(this@TaskDetailsActivity, view, Gravity.END, 0, R.style.appPopupMenu)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.menu_task, popup.menu)
        popup.setOnMenuItemClickListener(this@TaskDetailsActivity)
        popup.show()
        // The related-task item is shown only when related_job_type is not the SINGLE value.
        popup.menu.findItem(R.id.menu_related_task).isVisible = currentTask!!.related_job_type != Constants.RelatedTaskType.SINGLE.value

        // The English word for task in the label is treated as a regex pattern and replaced by the
        // fleet's own term from callTaskas.
        popup.menu.findItem(R.id.menu_export_task).title = Restring.getString(this@TaskDetailsActivity, R.string.export_task).replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this@TaskDetailsActivity))
        // Hidden only for completed tasks that are neither failed nor canceled
        if (AccessControl.isUpdateTask(this@TaskDetailsActivity) && (currentTask!!.taskStatus.value == Constants.TaskStatus.FAILED.value || currentTask!!.taskStatus.value == Constants.TaskStatus.CANCELED.value || !currentTask!!.isCompleted)) {
            popup.menu.findItem(R.id.menu_edit_task).isVisible = true
            popup.menu.findItem(R.id.menu_edit_task).title = Restring.getString(this@TaskDetailsActivity, R.string.edit_task_menu).replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this@TaskDetailsActivity))
        } else {
            popup.menu.findItem(R.id.menu_edit_task).isVisible = false
        }

        val changeJobStatus = popup.menu.findItem(R.id.menu_change_status)
        // Follows the same status rule as the edit item, but it is gated by the change-job-status
        // permission instead of the update permission.
        changeJobStatus.isVisible = AccessControl.isChangeJobStatus(this@TaskDetailsActivity) && (currentTask!!.taskStatus.value == Constants.TaskStatus.FAILED.value || currentTask!!.taskStatus.value == Constants.TaskStatus.CANCELED.value || !currentTask!!.isCompleted)

        // For related_job_type 3 in English, the label is built as the go-to-related text, then
        // the custom task term lowercased in the app's language locale, then the plural suffix;
        // every other case uses the task's own relatedTaskText resource.
        val relatedJobText = if (currentTask!!.related_job_type == 3 && appManager.isEnglishLanguage(this@TaskDetailsActivity)) {
            Restring.getString(this@TaskDetailsActivity, R.string.go_to_related) + " " + appManager.callTaskas(this@TaskDetailsActivity).toLowerCase(Locale(appManager.getLanguage(this@TaskDetailsActivity))) + Restring.getString(this@TaskDetailsActivity, R.string.s_word)
        } else {
            Restring.getString(this@TaskDetailsActivity, currentTask!!.relatedTaskText)
        }
        popup.menu.findItem(R.id.menu_related_task).title = relatedJobText
    }

    private fun apiExportJob() {
        // Export stops when this check returns false; 10 is the request code for the permission
        // result, and the user has to start the export again.
        if (!appManager.askUserToGrantPermission(this@TaskDetailsActivity, Manifest.permission.READ_EXTERNAL_STORAGE, Restring.getString(this@TaskDetailsActivity, R.string.please_grant_permission_to_storage), 10)) {
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.exportJobPdf(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    // commonResponse.data is used as the file link, and the download goes into
                    // directoryPath under the job_id.
                    Utils.snackBar(this@TaskDetailsActivity, getString(R.string.file_downloading), 1)
                    startService(DownloadService.getDownloadService(this@TaskDetailsActivity, commonResponse.data, directoryPath, currentTask!!.job_id))
                } catch (e: Exception) {
                    // If starting the download service throws, the same data is opened as a URL
                    // instead, so the user can still get the file.
                    Utils.redirectUserToUrl(this@TaskDetailsActivity, commonResponse.data)
                    e.printStackTrace()
                }
            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    /**
     * Builds a relative path that begins with a separator, such as /<app name>/<documents
     * directory>.
     */
    private val directoryPath: String
        get() = File.separator + getString(R.string.app_name) + File.separator + Constants.FileType.DOCUMENTS.directory

    /**
     * Stops playback, fills the bundle from the task still on screen, then swaps in nextTask
     * (which may be null) and opens the earnings screen with request code 535.
     */
    private fun openEarningsActivity(changeRating: Boolean, nextTask: Task?) {
        stopPlayer()
        val bundle = Bundle()
        bundle.putString("show_details", "earning")
        bundle.putBoolean("change_rating", changeRating)
        bundle.putParcelable(FleetInfo::class.java.name, getFleetInfo())
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("job_id", currentTask!!.job_id)
        bundle.putBoolean("is_rating_and_comment_enable", currentTask!!.isRatingAndCommentEnable)
        bundle.putFloat("customer_rating", currentTask!!.customer_rating)
        bundle.putBoolean("is_next_task_available", nextTask != null)
        bundle.putBoolean("is_admin_task", currentTask!!.isAdminTask)
        // This must come after the bundle is filled, because every bundle value reads currentTask
        // before it is replaced.
        lastTask = currentTask
        currentTask = nextTask
        appManager.currentTask = currentTask
        Transition.transitForResult(this@TaskDetailsActivity, TaskEarningDetailsActivity::class.java, 535, bundle)
    }

    /**
     * Tells whether currentJob is the task that may be worked on now. Routed tasks and a null or
     * empty list always pass. Otherwise the first incomplete task of the same kind (delivery or
     * non-delivery) in list order must match by job_id, ignoring case. Example: list [pickup A
     * done, pickup B open, delivery C open] gives true for B and false for any other pickup. If no
     * task of that kind is incomplete, the result is false.
     */
    fun isTaskEditable(currentJob: Task?, jobList: ArrayList<Task>?): Boolean {
        // currentJob must be non-null, because !! throws here before any list check.
        if (currentJob!!.isRoutedTask) {
            return true
        }
        if (jobList == null || jobList.isEmpty()) return true
        if (currentJob.taskType == Constants.TaskType.DELIVERY) {
            for (iJob in jobList) {
                if (iJob.taskType == Constants.TaskType.DELIVERY && !iJob.isCompleted) {
                    return iJob.job_id.equals(currentJob.job_id, true)
                }
            }
        } else {
            for (iJob in jobList) {
                if (iJob.taskType != Constants.TaskType.DELIVERY && !iJob.isCompleted) {
                    return iJob.job_id.equals(currentJob.job_id, true)
                }
            }
        }
        return false
    }

    /**
     * Opens the related task list when there are more than two related tasks,
     * otherwise switches this screen to the other related task.
     */
    private fun renderRelatedTask() {
        // With more than two related tasks, the latest copy of currentTask is written into the
        // cached list and the list screen opens with request code 531.
        if (currentTask!!.related_job_count > 2) {
            for (task in parentTasksList!!) {
                if (task.job_id.equals(currentTask!!.job_id, true)) {
                    parentTasksList!![parentTasksList!!.indexOf(task)] = currentTask!!
                    break
                }
            }
            val bundle = Bundle()
            bundle.putBoolean("reload_related_task", reloadRelatedTask)
            bundle.putString("job_id", currentTask!!.job_id)
            appManager.currentTask = currentTask
            Transition.transitForResult(this@TaskDetailsActivity, RelatedTaskActivity::class.java, 531, bundle)
        } else {
            // With exactly two cached tasks and no reload flag, the screen switches locally to the
            // other task; in every other case the tasks are fetched from the server.
            if (reloadRelatedTask || parentTasksList!!.size != 2) {
                getRelatedTask()
            } else {

                for (task in parentTasksList!!) {
                    if (!task.job_id.equals(currentTask!!.job_id, true)) {
                        // getFleetInfo() must be non-null here, because !! throws otherwise.
                        if (getFleetInfo()!!.isSequentialTask) {
                            isTaskEditable = isTaskEditable(task, parentTasksList)
                        }
                        currentTask = task
                        appManager.currentTask = currentTask
                        render()
                        break
                    }
                }

            }
        }

        // Expands the bottom sheet after 300 ms on every path, even while a fetch is still
        // running; the 100 ms ticks do nothing.
        object : CountDownTimer(300, 100) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }.start()
    }

    /**
     * This method will get the next job
     * from the server.
     */
    private fun getRelatedTask() {
        val oParam = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                .add("pickup_delivery_relationship", currentTask?.pickupDeliveryRelationship)
                .add("job_id", currentTask!!.job_id)
                .build()

        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getRelatedTask(oParam.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    // The response is parsed as an array of tasks; a parse failure is caught below
                    // and shown as a snackbar.
                    val task = commonResponse.toResponseModel(Array<Task>::class.java)
                    val relatedTaskList = ArrayList(listOf(*task))
                    // Shows the first returned task whose job_id is not exactly equal to the
                    // current one. Before that, any cached entries with the same job_id, ignoring
                    // case, are replaced by it. Example: a response [X (current), Y, Z] skips X,
                    // refreshes and shows Y, and leaves Z untouched.
                    for (relatedTask in relatedTaskList) {
                        if (currentTask!!.job_id == relatedTask.job_id) {
                            continue
                        }
                        if (parentTasksList != null && !parentTasksList!!.isEmpty()) {
                            for (i in parentTasksList!!.indices) {
                                if (parentTasksList!![i].job_id.equals(relatedTask.job_id, true)) {
                                    parentTasksList!![i] = relatedTask
                                }
                            }
                        }
                        if (getFleetInfo()!!.isSequentialTask) {
                            isTaskEditable = isTaskEditable(relatedTask, parentTasksList)
                        }
                        currentTask = relatedTask
                        render()
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val view = window.decorView.findViewById<View>(android.R.id.content)
                    Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_parse_response), view, 0)
                }

            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    private fun callMe() {
        val message = Restring.getString(this@TaskDetailsActivity, R.string.mask_call_message)
        // The alert appears before the request is sent, and nothing else is shown on success or
        // failure.
        showAlert(message)
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.makeMaskCall(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {

            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

}
