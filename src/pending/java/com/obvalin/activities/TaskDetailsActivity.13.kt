/*
 * Handles the task details screen's job status changes and its loading of tasks. changeTaskStatus
 * runs a series of guards: the in-progress flag, pending pickups, barcode scanning and the success
 * radius. It then either records the change offline through isCachingRequired or sends it to the
 * server, with changed custom fields gathered by getUpdatableCustomFields and addFieldsToArray.
 * isStatusChangeInProgress is the shared flag that stops overlapping changes. Tasks load from the
 * local Realm copy or from the server into currentTask, and updateCurrentTask copies currentTask
 * back into parentTasksList.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity itself receives map, click, signature, seek bar, media completion, popup menu, task
 * notification and location callbacks, so all of these run on this one instance and share its
 * fields.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    val TAG = TaskDetailsActivity::class.java.simpleName
    private var fleetInfo: FleetInfo? = null
    /**
     * Set to true at the start of changeTaskStatus so that a second tap is ignored until a branch
     * clears the flag again.
     */
    var isStatusChangeInProgress: Boolean = false
    /**
     * Much of the code dereferences this with !!, so a task must be loaded by getTaskById or
     * getTaskFromServer before a status change starts.
     */
    var currentTask: Task? = null

    /**
     * Read only in the admin-task branch of changeTaskStatus: an on-demand start is performed
     * directly only while this is false.
     */
    var isAnyTaskInProgress: Boolean = false
    private var rlPositiveAction: RelativeLayout? = null
    /**
     * Set to true when the new status is ACCEPTED and when getTaskById loads a task from the
     * server.
     */
    var taskDeleted: Boolean = false
    /**
     * Keeps the reason while the barcode scanner is open, because changeTaskStatus has already
     * returned by the time the scan result arrives.
     */
    private var barcodeReason: String? = null
    private var layoutSlider: View? = null


    /**
     * Holds the tasks this task is listed with. Accept and decline changes spread to them, and
     * updateCurrentTask swaps the fresh currentTask into this list.
     */
    var parentTasksList: ArrayList<Task>? = null




    /**
     * isPositive picks the target status, nextPositiveStatus or nextNegativeStatus. When
     * errorInLocationUpdate is true, no request is sent; the user is instead asked to proceed
     * without a location or to retry sending it.
     */
    private fun changeTaskStatus(isPositive: Boolean, reason: String, errorInLocationUpdate: Boolean) {
        if (isStatusChangeInProgress) {
            return
        }
        isStatusChangeInProgress = true
        if (!errorInLocationUpdate) {

            // For example, when isPositive is true and nextPositiveStatus is SUCCESSFUL, status
            // becomes SUCCESSFUL.value and the barcode and radius checks below apply.
            val status = (if (isPositive) currentTask!!.nextPositiveStatus else currentTask!!.nextNegativeStatus).value

            // While isPickupAvailable returns true, every status except ACCEPTED stops here, so
            // accepting the task is still allowed.
            if (status != TaskStatus.ACCEPTED.value && isPickupAvailable()) {
                isStatusChangeInProgress = false
                return
            }

            // A status of -1 hides the loader, resets the sliders and hides the positive action
            // layout and the slider layout.
            if (status == -1) {
                showLoading(false)
                resetSliders()
                isStatusChangeInProgress = false
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider)
            }
            if (status == TaskStatus.ACCEPTED.value) {
                taskDeleted = true
            }

            if (showHitsProgressError()) {
                return
            }

            // The barcode has to be scanned before the task can be marked successful
            if (!Utils.isEmpty(currentTask!!.barcode) && !currentTask!!.isBarcodeVerified && isPositive
                    && currentTask!!.nextPositiveStatus.value == TaskStatus.SUCCESSFUL.value
                    && getFleetInfo()!!.automatic_barcode
                    && currentTask!!.fields.verify_barcode_at_delivery) {
                // The flag is cleared before the scanner opens so that the check at the top lets a
                // later call through.
                barcodeReason = reason
                isStatusChangeInProgress = false
                // ZXing returns the scan result to this activity under request code 555; the scan
                // uses CustomScannerActivity and does not lock orientation.
                IntentIntegrator(this)
                        .setRequestCode(555)
                        .setOrientationLocked(false)
                        .setCaptureActivity(CustomScannerActivity::class.java)
                        .initiateScan()
                return
            }

            if (status == TaskStatus.SUCCESSFUL.value && !checkSuccessfulRadius()) {
                return
            }

            // If the change was handled offline and the task is an admin task, the method ends
            // here; otherwise it goes on to the server request.
            if (isCachingRequired(status, isPositive, reason)) {
                if (currentTask!!.isAdminTask) {
                    // For an on-demand fleet whose OTP check is not tied to STARTED, with no other
                    // task in progress and a start as the next status, the start is performed at
                    // once with an empty reason.
                    if (getFleetInfo() != null && getFleetInfo()!!.isOnDemand && fleetInfo!!.verify_otp_before_job_status != TaskStatus.STARTED.value && !isAnyTaskInProgress && currentTask!!.isNextStatusIsStart) {
                        performChangeTaskStatus(true, "", false)
                    } else {
                        isStatusChangeInProgress = false
                    }
                    return
                }
            }


            // custom_fields is null when no field needs sending. The latitude and longitude are
            // the last values stored by LocationUtils.
            val params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", status)
                    .add("job_id", currentTask!!.job_id)
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(status))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build()
            val apiInterface = RestClient.getApiInterface(this)
            apiInterface.changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(this) {
                // Clears the flag before updateTask so that the screen update can start another
                // status change.
                override fun success(commonResponse: CommonResponse) {
                    isStatusChangeInProgress = false
                    updateTask(status, isPositive)
                }

                // Resets the loader and sliders so that the user can try the same change again.
                override fun failure(error: APIError<*>?) {
                    isStatusChangeInProgress = false
                    showLoading(false)
                    resetSliders()
                }
            })
        } else {
            // The flag is cleared first because Proceed calls changeTaskStatus again, and that
            // call must get past the in-progress check.
            isStatusChangeInProgress = false
            val message = Restring.getString(this, R.string.task_without_location)
                    .replace(getString(R.string.task_en), appManager.callTaskas(this))
            val dialog = OptionsDialog.Builder(this)
                    .message(message)
                    .positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text))
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            changeTaskStatus(isPositive, reason, false)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            sendLocationAndChangeTaskStatus(isPositive, reason)
                        }
                    })
                    .build()
            dialog.show()

            // Logs an api_failure event that names update_fleet_location as the failing call.
            val bundle = Bundle()
            bundle.putString("api", "update_fleet_location")
            appManager.logFirebaseEvent("api_failure", bundle)
        }
    }





    /**
     * Returns true when the change was handled without this request, either written to Realm as a
     * pending action or passed to a pending sync. A false result tells changeTaskStatus to contact
     * the server.
     */
    private fun isCachingRequired(status: Int, isPositive: Boolean, reason: String): Boolean {
        if (appManager.isCachingEnable(this)) {
            if (appManager.isCachingRequiredForTask(this)) {
                isStatusChangeInProgress = false
                // When a delivery is started before its linked pickup is completed, the screen
                // renders and the user is sent to the pickup; no status is written.
                if (currentTask!!.hasPickup() && status == TaskStatus.STARTED.value) {
                    val pickupTask: Task? = getPickupTask(currentTask!!.pickupJobId)
                    if (pickupTask != null && !pickupTask.isCompleted) {
                        render()
                        askUserToGoToPickup(pickupTask)
                        return true
                    }
                }
                // Accept and decline spread to parentTasksList, which must not be null here. A
                // routed task updates only the tasks with the same route_id, compared without
                // case; any other task updates every task in the list.
                if (status == TaskStatus.ACCEPTED.value || status == TaskStatus.DECLINED.value) {
                    for (task in parentTasksList!!) {
                        if (currentTask!!.isRoutedTask) {
                            if (task.isRoutedTask && task.route_id.equals(currentTask!!.route_id, true)) {
                                task.job_status = status.toString() + ""
                                RealmOperations.updateTaskIfExist(this, task)
                            }
                        } else {
                            task.job_status = status.toString() + ""
                            RealmOperations.updateTaskIfExist(this, task)
                        }
                    }
                }
                // The status is stored as its decimal string, the task is saved, and a pending
                // action with job id, status and reason is queued for later sync before the screen
                // updates.
                currentTask!!.job_status = status.toString() + ""
                RealmOperations.updateRealmDatabase(this, currentTask)
                RealmOperations.insertPendingAction(this, currentTask!!.job_id, status, reason)
                updateTask(status, isPositive)
                return true
            } else if (RealmOperations.isPending(this)) {
                isStatusChangeInProgress = false
                RealmOperations.syncPendingTask(this@TaskDetailsActivity, isPositive, reason)
                return true
            }
        }
        return false
    }

    /**
     * Only STARTED and SUCCESSFUL send fields. Fields marked isBeforeStart go with STARTED and all
     * others with SUCCESSFUL. So a changed field that is not before-start stays flagged through
     * STARTED and is sent at SUCCESSFUL.
     */
    private fun getUpdatableCustomFields(status: Int): JSONArray? {
        Log.e(TAG, "getUpdatableCustomFields")
        val customFieldArray = JSONArray()
        if (status == TaskStatus.SUCCESSFUL.value || status == TaskStatus.STARTED.value) {
            if (currentTask!!.hasCustomFields()) {
                for (customField in currentTask!!.fields.custom_field) {
                    if (customField.needsUpdate()) {
                        if ((status == TaskStatus.SUCCESSFUL.value && !customField.isBeforeStart) || (customField.isBeforeStart && status == TaskStatus.STARTED.value)) {
                            Utils.assign(customField.parentLabel, customField.label)
                            // The chosen value is written back to fleet_data and the update flag
                            // is cleared, so a field is sent once unless it is marked again.
                            val value = Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data))
                            val customFields = JSONObject()
                            customField.getParamsAccordingToLevel(customFields, value)
                            customField.fleet_data = value
                            customField.setNeedsUpdate(false)
                            customFieldArray.put(customFields)
                        }
                    }
                    // Conditional fields are walked even when they are not themselves flagged,
                    // because their child fields can hold changes.
                    if (customField.data_type == "Conditional-Dropdown" || customField.data_type == "Conditional-Checkbox") {
                        addFieldsToArray(status, customFieldArray, customField)
                    }

                }
            }
        }
        return if (customFieldArray.length() > 0) customFieldArray else null
    }

    /**
     * Runs only when the parent has fleet_data. It matches child items whose value equals that
     * fleet_data, ignoring case, and applies the same before-start rule, with the else branch
     * covering STARTED. It recurses into nested conditional fields, so nesting of any depth is
     * collected.
     */
    private fun addFieldsToArray(status: Int, customFieldArray: JSONArray, customField: CustomField) {
        if (Utils.hasData(customField.fleet_data)) {
            val size = customField.childItemList.size
            // The range 0..size - 1 is empty when size is 0, so no items are visited.
            for (i in 0..size - 1) {
                val item = customField.childItemList.get(i)
                if (item.value.equals(customField.fleet_data, true)) {
                    for (field in item.items) {
                        if (field.needsUpdate()) {

                            if (status == TaskStatus.SUCCESSFUL.value) {
                                if (!field.isBeforeStart) {
                                    Utils.assign(field.parentLabel, field.label)
                                    val value = Utils.assign(field.updatedValue, Utils.assign(field.fleet_data, field.data))
                                    val customFields = JSONObject()
                                    field.getParamsAccordingToLevel(customFields, value)
                                    field.fleet_data = value
                                    field.setNeedsUpdate(false)
                                    customFieldArray.put(customFields)
                                }
                            } else {
                                if (field.isBeforeStart) {
                                    Utils.assign(field.parentLabel, field.label)
                                    val value = Utils.assign(field.updatedValue, Utils.assign(field.fleet_data, field.data))
                                    val customFields = JSONObject()
                                    field.getParamsAccordingToLevel(customFields, value)
                                    field.fleet_data = value
                                    field.setNeedsUpdate(false)
                                    customFieldArray.put(customFields)
                                }
                            }
                        }
                        if (field.data_type == "Conditional-Dropdown" || field.data_type == "Conditional-Checkbox") {
                            addFieldsToArray(status, customFieldArray, field)
                        }
                    }
                }
            }
        }

    }


    /**
     * When caching is required, the task is read from the Realm record whose taskId matches; with
     * no record, a not-connected snackbar is shown. Otherwise the task is fetched from the server
     * and saved locally if it already exists there.
     */
    internal fun getTaskById(jobId: String) {
        Log.e(TAG, "getTaskById: $jobId")
        if (appManager.isCachingRequiredForTask(this)) {
            var taskToGetFromChaching: String
            val realmInstances = RealmOperations.getRealmInstance(this)
            val results = realmInstances.where(RealmTask::class.java)
                    .equalTo("taskId", jobId)
                    .findAll()

            if (results.size > 0) {

                try {
                    // The stored JSON is parsed before Gson reads it, so malformed JSON throws
                    // here, is printed, and leaves currentTask unchanged.
                    val jsonArray = JSONObject(results[0]!!.task)
                    taskToGetFromChaching = jsonArray.toString()
                    Log.i("realm task", "==" + results[0]!!.task)
                    val gson = Gson()
                    currentTask = gson.fromJson(taskToGetFromChaching, object : TypeToken<Task>() {}.type)
                    render()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), Toast.LENGTH_SHORT)
            }
        } else {

            val params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                    .add("job_id", jobId)
                    .build()
            val apiInterface = RestClient.getApiInterface(this@TaskDetailsActivity)
            apiInterface.viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
                override fun success(commonResponse: CommonResponse) {
                    // Only the first returned task is used, and render runs even when none comes
                    // back.
                    val tasks = commonResponse.toResponseModel(Array<Task>::class.java)

                    if (tasks != null && tasks.isNotEmpty()) {
                        currentTask = tasks[0]
                        RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                        taskDeleted = true

                    }
                    render()
                }

                override fun failure(error: APIError<*>?) {

                }
            })

        }

    }

    /**
     * Always fetches from the server. If the fleet is in active-task mode and the task is
     * completed, the screen goes back without rendering; an empty result changes nothing.
     */
    private fun getTaskFromServer(jobId: String) {
        Log.e(TAG, "getTaskFromServer: $jobId")
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val tasks = commonResponse.toResponseModel(Array<Task>::class.java)

                if (tasks.isNotEmpty()) {
                    currentTask = tasks[0]
                    RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                    if (appManager.fleetInfo != null) {
                        if (appManager.fleetInfo.isActiveTask && currentTask!!.isCompleted) {
                            performBackAction(false)
                            return
                        }
                    }
                    render()
                }


            }

            override fun failure(error: APIError<*>?) {

            }
        })
    }


    /**
     * Replaces the first entry whose job_id matches with the currentTask object itself; nothing
     * happens when the list has no data.
     */
    private fun updateCurrentTask() {
        if (Utils.hasData(parentTasksList)) {
            val size = parentTasksList!!.size
            for (i in 0 until size) {
                if (parentTasksList!![i].job_id == currentTask!!.job_id) {
                    parentTasksList!![i] = currentTask!!
                    break
                }
            }
        }

    }

}
