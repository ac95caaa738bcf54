/*
 * Drives the screen for one task: it collects a failure reason, advances the task to started
 * (through the API or a local pending-action cache), fetches invoice extras before opening the
 * invoice, and keeps custom-field views and location in step. The reason dialog passes its result
 * on to sendLocationAndChangeTaskStatus or apiUpdateJobStatus. changeTaskStatus always ends in
 * afterTaskStatusChanged, which writes the new status into Realm and parentTasksList and then
 * calls checkNextOption. showInvoice stores the fetched Extras on currentTask and then calls
 * openInvoiceActivity, which replaces currentTask with the next task. Most methods dereference
 * currentTask with !!, so it must be set before they run.
 */
package com.obvalin.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.location.Location
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.DialogWithListAndRadioButton
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.CancelReason
import com.obvalin.model.CustomField
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * The activity registers itself as the callback for map readiness, clicks, the signature pad, seek
 * bar changes, media completion, popup menu items and location updates, so all of these events
 * arrive on this one instance.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * This is replaced by the next task in openInvoiceActivity. onSaveInstanceState also hands it
     * to appManager so it survives recreation.
     */
    internal var currentTask: Task? = null

    /**
     * afterTaskStatusChanged updates this list in place by job_id and dereferences it with !!, so
     * it must be non-null before a status change completes.
     */
    internal var parentTasksList: ArrayList<Task>? = null

    internal var disableSnackbar: Snackbar? = null

    /**
     * This flag is written into the saved instance state under "is_task_in_progress".
     */
    internal var isAnyTaskInProgress: Boolean = false

    private var isFilterAvailable: Boolean = false

    private var isTaskEditable: Boolean = false

    /**
     * onLocationChanged destroys this fetcher once a non-zero fix has been saved.
     */
    private var locationFetcher: LocationFetcher? = null

    private lateinit var slider: OnlySeekableSeekBar

    private var tvChangingStatus: TextView? = null

    /**
     * This holds the last reason picked from the list or typed in, and is passed to
     * sendLocationAndChangeTaskStatus on the slider path.
     */
    private var reason: String? = null

    internal val TAG: String = javaClass.simpleName

    /**
     * If the fleet has configured cancel reasons, this shows them as a radio list; otherwise it
     * shows a free-text dialog. In both cases the chosen text goes into reason. The slider path
     * then logs a Firebase event and calls sendLocationAndChangeTaskStatus(false, reason). The
     * other path calls apiUpdateJobStatus(true, selectedTaskStatus), and only that path uses
     * selectedTaskStatus.
     */
    private fun addReasonForUpdatingStatusDialog(selectedTaskStatus: Int, isSlider: Boolean) {
        val fleetInfo = appManager.getFleetInfo()
        val cancelReasons = fleetInfo.getCancel_reasons()
        // A null or empty list falls through to the free-text dialog below.
        if (cancelReasons != null && cancelReasons.isNotEmpty()) {
            val list = ArrayList<CancelReason>()
            var i = 0
            val length = cancelReasons.size
            while (i < length) {
                val reason = CancelReason()
                reason.setChecked(false)
                // Empty entries are dropped, so ["Damaged", "", "Late"] offers two options.
                // Whitespace-only entries are kept, because isNotEmpty does not trim.
                if (cancelReasons[i].isNotEmpty()) {
                    reason.setReason(cancelReasons[i])
                    list.add(reason)
                }
                i++
            }
            DialogWithListAndRadioButton.with(this@TaskDetailsActivity).show(Restring.getString(this@TaskDetailsActivity, R.string.reason), list, object : OnItemCheckedListener {
                override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
                    this@TaskDetailsActivity.reason = checkedItemText
                    if (isSlider) {//for slider
                        Bundle().apply {
                            putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
                            appManager.logFirebaseEvent("task_failed_reason_submitted", this)
                        }
                        sendLocationAndChangeTaskStatus(false, reason)
                    } else
                        apiUpdateJobStatus(true, selectedTaskStatus)
                }

                // Cancelling logs an event and resets the sliders, so the swipe does not stay
                // half-completed.
                override fun onCancel() {
                    Bundle().apply {
                        putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
                        appManager.logFirebaseEvent("task_failed_reason_cancelled", this)
                    }
                    resetSliders()
                }
            })
            // Returning here keeps the free-text dialog from also appearing when the list dialog
            // is used.
            return
        }
        val builder = AlertDialog.Builder(this@TaskDetailsActivity)
        builder.setTitle(Restring.getString(this@TaskDetailsActivity, R.string.add_a_reason_text))
        // The root view is passed only to supply layout params; attachToRoot is false, so the
        // dialog owns the inflated view.
        val view = LayoutInflater.from(this@TaskDetailsActivity).inflate(R.layout.text_inpu_password, window.decorView.rootView as ViewGroup, false)
        val input = view.findViewById<EditText>(R.id.input)
        input.hint = Restring.getString(this@TaskDetailsActivity, R.string.add_a_reason_text)
        builder.setView(view)
        // the real click handling is attached to the positive button after show()
        builder.setPositiveButton(Restring.getString(this@TaskDetailsActivity, R.string.submit), DialogInterface.OnClickListener { _, _ -> })
        builder.setNegativeButton(Restring.getString(this@TaskDetailsActivity, R.string.discard_text), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
                dialog.cancel()
            }
        })
        val dialog = builder.create()
        dialog.show()
        // With both flags off, only the Submit and Discard buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // A listener set through setPositiveButton would close the dialog on every tap. Replacing
        // it after show() keeps the dialog open when the input is invalid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // trim { it <= ' ' } removes spaces and control characters, so an input of "   "
                // counts as empty, shows the error and leaves the dialog open.
                if (!input.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                    input.error = Restring.getString(this@TaskDetailsActivity, R.string.please_add_text_to_proceed_text)
                    return
                }
                Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
                reason = input.text.toString().trim{ it <= ' ' }
                if (isSlider) {//for slider
                    Bundle().apply {
                        putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
                        appManager.logFirebaseEvent("task_failed_reason_submitted", this)
                    }
                    sendLocationAndChangeTaskStatus(false, reason)
                } else
                    apiUpdateJobStatus(true, selectedTaskStatus)
                // The dialog is dismissed only after a valid reason has been handed off.
                dialog.dismiss()
            }
        })
    }

    /**
     * This does nothing when checkInternet() is false. Otherwise it publishes the task through
     * appManager, passes its job_id, and starts EditTaskActivity for a result under request code
     * 551.
     */
    private fun openEditTaskActivity() {
        if (checkInternet()) {
            Bundle().apply {
                appManager.setCurrentTask(currentTask)
                putString("job_id", currentTask!!.job_id)
                Transition.transitForResult(this@TaskDetailsActivity, EditTaskActivity::class.java, 551, this)
            }
        }
    }

    /*********************** Show Invoice **********************************/

    private fun showInvoice(showProgress: Boolean, nextTask: Task?) {
        tvChangingStatus!!.setText(Restring.getString(this@TaskDetailsActivity, R.string.getting_invoice))
        slider.setVisibility(View.GONE)
        if (!NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
            performBackAction(true);
        }else{
            val builder = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity)).add("job_id", currentTask!!.job_id)
            val apiInterface = RestClient.getApiInterface(this@TaskDetailsActivity)
            apiInterface.getExtras(builder.build().map).enqueue(object : ResponseResolver<Extras>(this@TaskDetailsActivity, showProgress, true) {
                override fun onSuccess(extras: Extras?, message: String?) {
                    if (extras != null) {
                        currentTask!!.fields.extras = extras
                        openInvoiceActivity(nextTask)
                    }
                }

                override fun onError(code: Int, errorMessage: String?, data: Extras?, error: Any?) {
                }
            })
        }
    }

    /**
     * This method open the invoice activity to show the invoice data
     */
    internal fun openInvoiceActivity(nextTask: Task?) {
        // Any audio that is playing is stopped first. The online check is repeated because this
        // method can also be called directly.
        stopPlayer()
        if (!NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
            Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.not_connected_to_internet_text), 0)
            return
        }
        val bundle = Bundle()
        bundle.putParcelable(Extras::class.java.name, currentTask!!.fields.extras)
        this.currentTask = nextTask
        Transition.transitForResult(this@TaskDetailsActivity, InvoiceWebView::class.java, 533, bundle)
    }

    /*----------------------------------------Save Instance State---------------------------------------------*/
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(CustomField::class.java.name, customFieldViewPosition)
        outState.putInt("barcode_request_code", barcodeRequestCode)
        outState.putBoolean("is_task_editable", isTaskEditable)
        outState.putParcelable(FleetInfo::class.java.name, getFleetInfo())
        outState.putBoolean("is_task_in_progress", isAnyTaskInProgress)
        outState.putBoolean("is_filter_available", isFilterAvailable)
        if (currentTask == null) {
            outState.putString("job_id", intent.getStringExtra("job_id"))
        } else {
            outState.putString("job_id", currentTask!!.job_id)
            appManager.setCurrentTask(currentTask)
        }
        super.onSaveInstanceState(outState)
    }

    /*********** This method is used to hide keypad on a touch outside of the focused edittext.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        var ret = false
        try {
            val view = currentFocus
            if (ev == null || view == null || (ev.action != MotionEvent.ACTION_UP && ev.action != MotionEvent.ACTION_MOVE) || view !is EditText) {
                ret = super.dispatchTouchEvent(ev)
            } else {
                val scrcoords = IntArray(2)
                view.getLocationOnScreen(scrcoords)
                val x = ev.rawX + view.left - scrcoords[0]
                val y = ev.rawY + view.top - scrcoords[1]
                // Before the hit test, the content root is made focusable in touch mode and
                // clearFocus is called on it.
                findViewById<View>(android.R.id.content).isFocusableInTouchMode = true
                findViewById<View>(android.R.id.content).clearFocus()
                if (x < view.left || x > view.right || y < view.top || y > view.bottom) {
                    Utils.hideSoftKeyboard(this@TaskDetailsActivity)
                }
                ret = super.dispatchTouchEvent(ev)
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed; ret then stays false, so the event is
            // reported as not handled.
            e.printStackTrace()
        }
        return ret
    }

    /**
     * This holds the custom field whose view is currently awaiting a result. It is saved in
     * onSaveInstanceState, and the typed getters below cast its view.
     */
    private var customFieldViewPosition: CustomField? = null
    private var barcodeRequestCode: Int = 0
    private val customFieldView: Any?
        get() = if (this@TaskDetailsActivity.customFieldViewPosition != null) {
            this@TaskDetailsActivity.customFieldViewPosition!!.view
        } else {
            null
        }

    /**
     * Each typed getter uses as?, so when the view is some other type it returns null instead of
     * throwing ClassCastException.
     */
    private val customFieldAudioView: CustomFieldAudioView?
        get() = this@TaskDetailsActivity.customFieldView as? CustomFieldAudioView

    private val customFieldChecklist: CustomFieldCheckList?
        get() = this@TaskDetailsActivity.customFieldView as? CustomFieldCheckList


    private val customFieldImageView: CustomFieldImageView?
        get() = this@TaskDetailsActivity.customFieldView as? CustomFieldImageView


    private val customFieldDocumentView: CustomFieldDocumentView?
        get() = this@TaskDetailsActivity.customFieldView as? CustomFieldDocumentView


    private val customFieldBarcode: CustomFieldTextView?
        get() = this@TaskDetailsActivity.customFieldView as? CustomFieldTextView


    private val customFieldVerifyBarcode: CustomFieldVerifyBarcodeView?
        get() = this@TaskDetailsActivity.customFieldView as? CustomFieldVerifyBarcodeView

    /**
     * This walks every custom field of the current task and stops each audio view that is playing,
     * passing true. A null task, null fields or an empty list makes it a no-op.
     */
    override fun stopPlayer() {
        if (currentTask != null && currentTask!!.fields != null) {
            val list = currentTask!!.fields.custom_field
            if (list != null && list.isNotEmpty()) {
                for (customField in list) {
                    val fieldView = customField.view
                    if (fieldView is CustomFieldAudioView) {
                        val customFieldAudioView = fieldView as CustomFieldAudioView?
                        if (customFieldAudioView!!.audioPlayer.isAudioPlaying) {
                            customFieldAudioView.stopAudioPlayer(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is used to request start status to server, call after get next task from API
     */
    private fun changeTaskStatus(mNextTask: Task) {
        val intendedStatus = Constants.TaskStatus.STARTED.value
        if (isTaskCachingRequired(intendedStatus, mNextTask)) {
            Log.e(TAG, "Cache Required:: true");
            afterTaskStatusChanged(intendedStatus, mNextTask)
        } else {
            val accessToken = Dependencies.getAccessToken(this@TaskDetailsActivity)
            val builder =CommonParams.Builder().add("access_token", accessToken).add("job_status", intendedStatus).add("job_id", mNextTask.job_id).add("reason", "").add("custom_fields", "").add("lat", LocationUtils.getLATITUDE(this@TaskDetailsActivity)).add("version", "v2").add("lng", LocationUtils.getLONGITUDE(this@TaskDetailsActivity))
            val apiInterface = RestClient.getApiInterface(this@TaskDetailsActivity)
            apiInterface.changeJobStatus(builder.build().map).enqueue(object : ResponseResolver<Any>(this@TaskDetailsActivity, true) {
                override fun onSuccess(data: Any?, message: String?) {
                    afterTaskStatusChanged(intendedStatus, mNextTask)
                }

                override fun onError(code: Int, errorMessage: String?, data: Any?, error: Any?) {
                }
            })
        }
    }

    /**
     * The status is stored as a string, Realm is updated only if the task already exists there,
     * and the first parentTasksList entry with the same job_id is replaced. Only after that does
     * checkNextOption run.
     */
    internal fun afterTaskStatusChanged(intendedStatus: Int, mNextTask: Task) {
        mNextTask.setJob_status(intendedStatus.toString())
        RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, mNextTask)
        for (i in parentTasksList!!.indices) {
            val t = parentTasksList!![i]
            if (t.job_id == mNextTask.job_id) {
                parentTasksList!![i] = mNextTask
                break
            }
        }
        Log.e(TAG, "Task Status :: " + mNextTask.taskStatus)
        checkNextOption(mNextTask)
    }

    /**
     * This is not a pure check: when it returns true, it has already written the task to Realm and
     * queued a pending action with an empty reason. Calling it twice would queue the action twice.
     */
    internal fun isTaskCachingRequired(intendedStatus: Int, mTask: Task): Boolean {
        return if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
            RealmOperations.updateRealmDatabase(this@TaskDetailsActivity, mTask)
            RealmOperations.insertPendingAction(this@TaskDetailsActivity, mTask.job_id, intendedStatus, "")
            true
        } else {
            false
        }
    }

    /*********************** Alert Dialog **********************************/
    private fun showDisableSnackbar() {
        // The snackbar is shown after a 100 ms delay on the current thread's looper, and nothing
        // happens if disableSnackbar is null.
        Handler().postDelayed({ disableSnackbar?.show() }, 100)
    }

    private fun dismissSnackbar() {
        if (disableSnackbar != null) {
            disableSnackbar!!.dismiss()
        }
    }

    /*--------------------------Location Fetcher Listener---------------------------*/
    override fun onLocationChanged(location: Location?, priority: Int) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this@TaskDetailsActivity, location))
        if (location != null && (location.latitude != 0.0 || location.longitude != 0.0)) {
            LocationUtils.saveLocation(this@TaskDetailsActivity, location)
            if (locationFetcher != null) {
                locationFetcher!!.destroy()
            }
        }

    }

    companion object

}
