/*
 * Shows one task's details and drives its status changes. updateTask applies a new status locally
 * and records it in the task's history. It then reports the status with the last known location
 * and picks what comes next: the next pending sibling task (same route for routed tasks), an
 * earnings screen, an invoice, re-rendering, or leaving. performBackAction is the single exit
 * path: it persists the task, stays put while work is in progress, and returns flags in the result
 * intent so the caller knows what to reload. Task notifications arrive through
 * onTaskStatusChanged, and onResume/onPause pair the download-complete receiver registration.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.NestedScrollView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.OtpDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.ArrayList
import java.util.Date
import org.json.JSONObject

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener,
        SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener,
        CustomViewListener,
        PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {

    /**
     * Registered for download-complete broadcasts in onResume and unregistered in onPause; both
     * calls sit in try/catch so an unmatched register or unregister is only logged.
     */
    private val mFileDownloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private var fleetInfo: FleetInfo? = null
    /**
     * The task being shown. openNextJob and the go-to-pickup dialog replace it, so later calls
     * such as performBackAction act on whichever task was swapped in last.
     */
    internal var currentTask: Task? = null
    private var googleMap: GoogleMap? = null
    internal var jobEarningsReport: JobEarningsReport? = null
    /**
     * Returned as reload_tasks_list. It is set when a pickup/delivery pair changes or any task
     * notification arrives.
     */
    private var reloadTasksList: Boolean = false
    internal var reloadRelatedTask: Boolean = false
    internal var shouldAPiHit: Boolean = false
    /**
     * Sibling tasks used to pick the next task after completion and to find an unfinished pickup;
     * null or empty disables both lookups.
     */
    internal var parentTasksList: ArrayList<Task>? = null

    private var vScrollTaskDetails: NestedScrollView? = null
    private var vSignatureView: View? = null

    private var isTaskStatusChanged: Boolean = false
    /**
     * When true, updateTask never auto-advances to another pending task.
     */
    private var isFilterAvailable: Boolean = false
    /**
     * Reset by openNextJob so the map location is set again for the newly shown task.
     */
    private var isSetTaskLocation: Boolean = false
    /**
     * While true, back navigation is refused with a please-wait snackbar.
     */
    internal var isStatusChangeInProgress: Boolean = false

    /**
     * Returned as update_all_data; set by a negative updateTask or a deletion.
     */
    internal var taskDeleted: Boolean = false

    private lateinit var fabCurrentLocation: FloatingActionButton

    var otpDialog: OtpDialog? = null

    /**
     * Applies intendedStatus to the current task, appends a state_changed history entry stamped
     * now, and reports the status with the last known location. It then chooses the follow-up. A
     * false isPositive marks the task deleted and leaves the screen instead of advancing.
     */
    internal fun updateTask(intendedStatus: Int, isPositive: Boolean) {
        dismissSnackbar()
        currentTask!!.job_status = "" + intendedStatus
        val taskHistory = TaskHistory()
        taskHistory.type = "state_changed"
        taskHistory.description = Restring.getString(this, currentTask!!.taskStatusDescription) + " " +
                Restring.getString(this, R.string.at_text)
        // The current time is formatted with a literal Z suffix and then passed through
        // convertToUTC for the history timestamp.
        val dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val formattedDate = DateUtils.getInstance().getFormattedDate(Date(), dateFormat)
        taskHistory.creation_datetime = DateUtils.getInstance().convertToUTC(formattedDate)
        getAppManager().updateTaskStatus(LocationUtils.getLastLatLng(this))

        currentTask!!.task_history.add(taskHistory)
        updateCurrentTask()
        getAppManager().setCurrentTask(currentTask)

        var mNextTask: Task? = null
        // Auto-advance applies only to a just-completed task with no filter active. Example:
        // parent list [A done, B pending, C pending] with non-routed current A gives pending [B,
        // C]; B's job_id differs from A's, so B is chosen.
        if (!isFilterAvailable && currentTask!!.isCompleted
            && parentTasksList != null && !parentTasksList!!.isEmpty()) {

            // This List contains all those task which are not completed.
            val mPendingTasks = ArrayList<Task>()
            for (task in parentTasksList!!) {
                if (!task.isCompleted) mPendingTasks.add(task)
            }
            for (i in mPendingTasks.indices) {
                val task = mPendingTasks[i]
                // A routed current task only advances to a pending routed task whose route_id
                // matches, ignoring case; non-routed pending tasks are skipped.
                if (currentTask!!.isRoutedTask) {
                    if (currentTask!!.route_id.equals(task.route_id, ignoreCase = true)
                            && task.isRoutedTask) {
                        mNextTask = task
                        break
                    }
                } else if (task.job_id != currentTask!!.job_id) {
                    mNextTask = task
                    break
                }
            }
        }

        if (!isPositive) {
            taskDeleted = true
        }
        // Completing one half of a pickup/delivery pair affects its partner, so the caller's list
        // must reload.
        if (currentTask!!.taskType == Constants.TaskType.PICK_UP && currentTask!!.hasDelivery()) {
            reloadTasksList = true
        } else if (currentTask!!.taskType == Constants.TaskType.DELIVERY && currentTask!!.hasPickup()) {
            reloadTasksList = true
        }
        if (isPositive) {
            if (mNextTask != null) {
                // The next task's status is changed directly only when all of these hold: OTP
                // verification is not tied to the started status, the next task is not a taxi
                // task, the fleet is on-demand, the next status is start, and isBeforeStartEnable
                // is false. Every other case goes through checkNextOption.
                if (fleetInfo!!.verify_otp_before_job_status != Constants.TaskStatus.STARTED.value && !mNextTask.isTaxiTask) {
                    if (getFleetInfo()!!.isOnDemand && mNextTask.isNextStatusIsStart && !isBeforeStartEnable(mNextTask)) {
                        changeTaskStatus(mNextTask)
                    } else {
                        checkNextOption(mNextTask)
                    }
                } else {
                    checkNextOption(mNextTask)
                }
                // The app manager's current task moves to the next task whichever branch ran.
                getAppManager().setCurrentTask(mNextTask)
            } else {
                checkNextOption(null)
            }
        } else {
            performBackAction(true, "", false)
        }
    }

    /**
     * For a non-routed delivery, finds the first unfinished pickup among the siblings and posts a
     * dialog offering to open it. It returns true as soon as one is found. The dialog is posted to
     * the UI thread, so the getter returns before the user answers.
     */
    private val isPickupAvailable: Boolean
        get() {
            if (!currentTask!!.isRoutedTask
                && parentTasksList != null && !parentTasksList!!.isEmpty()) {
                if (currentTask!!.taskType == Constants.TaskType.DELIVERY) {
                    for (pickupTask in parentTasksList!!) {
                        if (pickupTask.taskType == Constants.TaskType.PICK_UP && !pickupTask.isCompleted) {
                            runOnUiThread { askUserToGoToPickup(pickupTask) }
                            return true
                        }
                    }
                }
            }
            return false
        }

    /**
     * Priority order: earnings screen, then invoice, then the next task, then leaving if the
     * current task is completed, else re-rendering. The first two also receive nextTask.
     */
    internal fun checkNextOption(nextTask: Task?) {
        if (isOpenEarningScreen) {
            openEarningsActivity(true, nextTask)
        } else if (isInvoiceAvailable) {
            showInvoice(false, nextTask)
        } else if (nextTask != null) {
            openNextJob(nextTask)
        } else if (currentTask!!.isCompleted) {
            performBackAction(true, "", false)
        } else {
            render()
        }
    }

    /**
     * An invoice is shown only for a successful task that has one, while the device is online.
     */
    private val isInvoiceAvailable: Boolean
        get() {
            return (currentTask!!.isSuccessful && currentTask!!.hasInvoice(this)
                    && NetworkUtils.isDeviceOnline(this))
        }

    /**
     * True for a successful task when the earnings report has driver or customer formula fields,
     * or when rating and comments are enabled on an admin task and the device is online. Reading
     * this getter can rewrite the task's driver total from total_fields.
     */
    private val isOpenEarningScreen: Boolean
        get() {
            if (currentTask!!.isSuccessful) {
                if (jobEarningsReport != null && (jobEarningsReport!!.hasFormulaFields()
                            || jobEarningsReport!!.hasCustomerFormulaFields())) {
                    if (currentTask!!.driverJobTotal != null) {
                        currentTask!!.setDriver_job_total(jobEarningsReport!!.total_fields)
                    }
                    return true
                } else if (currentTask!!.isRatingAndCommentEnable
                        && currentTask!!.isAdminTask
                        && NetworkUtils.isDeviceOnline(this)) {
                    return true
                }
            }
            return false
        }

    /**
     * Scrolls to the top and swaps in the new task. The map is recentred only when the map is
     * ready, the location button is visible and the device is online; then the screen renders.
     */
    private fun openNextJob(mNextTask: Task) {
        vScrollTaskDetails!!.scrollTo(0, 0)
        currentTask = mNextTask
        isSetTaskLocation = false
        if (null != googleMap) {
            if (fabCurrentLocation.visibility == View.VISIBLE) {
                if (NetworkUtils.isDeviceOnline(this)) {
                    setTaskLocation()
                }
            }
        }
        render()
    }

    /**
     * Looks up cached RealmTask rows by taskId and uses only the first match. It parses that row's
     * stored JSON and converts it to a Task with Gson. It returns null when no row matches or
     * parsing throws.
     */
    private fun getPickupTask(pickupJobId: String?): Task? {
        val mRealm = RealmOperations.getRealmInstance(this)
        val pickupTaskDetails = mRealm.where(RealmTask::class.java).equalTo("taskId", pickupJobId).findAll()
        try {
            if (pickupTaskDetails.size > 0) {
                val task = pickupTaskDetails[0]!!.task
                val jsonObject = JSONObject(task)
                return Gson().fromJson<Task>(jsonObject.toString(), object : TypeToken<Task>() {

                }.type)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun askUserToGoToPickup(mPickupTask: Task) {
        val message = Restring.getString(this, R.string.pickup_not_completed) + " " +
                Restring.getString(this, R.string.first_text)
        OptionsDialog.Builder(this@TaskDetailsActivity)
                .message(message).positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    // Switches the screen to the pickup task instead of continuing with the
                    // delivery.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        currentTask = mPickupTask
                        render()
                    }

                    // Hides the loader and resets the sliders so the user can try the status
                    // change again.
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        showLoading(false)
                        resetSliders()
                    }
                })
                .build()
                .show()
    }

    /**
     * Consulted on every back navigation. It returns true (stay) while a status change or any
     * upload is in progress, or when showHitsProgressError reports. An open signature view is
     * closed instead of leaving, so the first back press only hides it. With no current task it
     * never blocks.
     */
    private val isRestrictBackScreen: Boolean
        get() {
            if (currentTask != null) {
                if (isStatusChangeInProgress) {
                    Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this, R.string.please_wait_text))
                    return true
                } else if (showHitsProgressError() || isAppOptionalImageUploading || isAudioUploading
                        || isDocumentUploading || isCustomFieldImageUploading) {
                    return true
                } else if (vSignatureView != null && vSignatureView!!.visibility == View.VISIBLE) {
                    hideSignatureView()
                    return true
                }
            }
            return false
        }

    /**
     * Hands the current task to RealmOperations before checking restrictions, so the save happens
     * even when leaving is refused. Any exception still finishes the activity.
     */
    fun performBackAction(isShowTransition: Boolean, message: String? = "", isJobStatusChanged: Boolean = false) {
        try {
            RealmOperations.updateTaskIfExist(this, currentTask)
            dismissSnackbar()
            if (isRestrictBackScreen) {
                return
            }
            Utils.hideSoftKeyboard(this@TaskDetailsActivity)
            val bundle = Bundle()
            bundle.putBoolean("reload_tasks_list", reloadTasksList)
            bundle.putBoolean("update_all_data", taskDeleted)
            bundle.putBoolean("is_task_status_changed", isTaskStatusChanged)
            bundle.putString("delete_message", message)
            bundle.putBoolean("should_api_hit", shouldAPiHit)
            // job_status_changed is added only on request and carries the same message as
            // delete_message.
            if (isJobStatusChanged) {
                bundle.putString("job_status_changed", message)
            }
            val intent = Intent()
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
            // For fleets with an active task, a missing or completed task exits through
            // Transition.exit after the result has already been set.
            if (getFleetInfo() != null && getFleetInfo()!!.isActiveTask) {
                if (currentTask == null) {
                    Transition.exit(this@TaskDetailsActivity)
                    return
                } else if (currentTask!!.isCompleted) {
                    Transition.exit(this@TaskDetailsActivity)
                    return
                }
            }
            if (isShowTransition) {
                supportFinishAfterTransition()
            } else {
                finish()
            }
        } catch (e: Exception) {
            supportFinishAfterTransition()
            e.printStackTrace()
        }

    }

    /**
     * Deletion always sets update_all_data before leaving with the given message.
     */
    override fun onTaskDeleted(message: String) {
        taskDeleted = true
        performBackAction(true, message, false)
    }

    /**
     * reloadTasksList is set even when no bundle arrives. A notification for the shown task first
     * closes a table-items or checklist screen open on top. It then either leaves after a delay
     * for a deletion or refetches the task from the server. A notification for another job only
     * flags reloadRelatedTask.
     */
    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        reloadTasksList = true
        backpack ?: return
        val notification = backpack.getParcelable<AppNotification>(AppNotification::class.java.name)
        if (notification != null && notification.job_id == Utils.toInt(currentTask!!.job_id)) {
            if (getAppManager().activity is TableItemsActivity) {
                val activityTableItems = getAppManager().activity as TableItemsActivity
                activityTableItems.performBackAction()
            } else if (getAppManager().activity is CheckListActivity) {
                val activityCheckListActivity = getAppManager().activity as CheckListActivity
                activityCheckListActivity.performBackAction()
            }
            // Flag 4 marks a deleted task
            if (notification.flag == 4) {
                taskDeleted = true
                Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this, R.string.this_job_has_been_deleted), 0)
                // Waits 3000 ms with ignored ticks, giving the snackbar time to show before the
                // notification dialog is dismissed and the screen closes.
                object : CountDownTimer(3000, 1000) {
                    override fun onFinish() {
                        getAppManager().dismissNotificationDialog()
                        performBackAction(true, "", false)
                    }

                    override fun onTick(millisUntilFinished: Long) {

                    }
                }.start()
                return
            }
            getTaskFromServer(currentTask!!.job_id)
        } else {
            reloadRelatedTask = true
        }
    }

    /**
     * Stops audio playback, unregisters the download receiver and cancels any open OTP dialog
     * whenever the screen loses focus.
     */
    override fun onPause() {
        super.onPause()
        stopPlayer()
        try {
            unregisterReceiver(mFileDownloadReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        otpDialog?.onDialogCancel()
    }


    /**
     * Registration mirrors the unregister in onPause, so the receiver is active only while the
     * screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        try {
            registerReceiver(mFileDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
