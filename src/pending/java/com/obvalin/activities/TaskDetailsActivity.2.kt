/*
 * Shows one delivery task's details and keeps the screen in step with that task. The task lives in
 * currentTask; onRestoreInstanceState fills it back in after recreation, and render copies it into
 * the shared appManager and then draws every section from it. render fills text fields, shows or
 * hides optional blocks (order id, load, earnings, description, reference images), then hands off
 * to helpers for contacts, notes, barcodes, images, custom fields, signature and map. It also
 * registers a listener on the task history so that later history updates redraw the images. A
 * one-second timer then decides whether to show the negative action button.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PersistableBundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.obvalin.R
import com.obvalin.adapter.ReferenceImagesAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.structure.ResponsiveList
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.Locale

/**
 * Implements many listener interfaces, so this one object handles clicks, map readiness, signature
 * strokes, seek bar and media playback events, popup menu picks, dialog results and location
 * changes.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * Tag for this screen's log lines, taken from the class's simple name.
     */
    internal val TAG: String = TaskDetailsActivity::class.java.simpleName
    /**
     * Read when the timer started in render finishes; while it is false, the negative button is
     * shown at that point.
     */
    private var previewSeen = false
    /**
     * Task being displayed; render reads it with !! throughout, so it must be set before render
     * runs except in the null case render handles.
     */
    internal var currentTask: Task? = null
    private var progressBar: ProgressBar? = null
    private var btnNegativeAction: Button? = null
    private var vOverlay: View? = null
    private var tvJobLoad: TextView? = null
    private var rlJobLoad: RelativeLayout? = null
    private var tvLoadingText: TextView? = null
    private var tvTaskTimeAndType: TextView? = null
    private var tvTimeAndTypeMinimized: TextView? = null
    /**
     * When present, its formula field checks decide, for completed tasks, whether the earnings
     * section is shown.
     */
    internal var jobEarningsReport: JobEarningsReport? = null
    private var layoutEarning: View? = null
    private var tvTaskAddress: TextView? = null
    private var tvAddressMinimized: TextView? = null
    private var tvTaskId: TextView? = null
    private var tvTaskStatus: TextView? = null
    private var tvTaskStatusMinimized: TextView? = null
    private var tvDescription: TextView? = null
    private var tvImagesRequired: TextView? = null
    private var tvNotesRequired: TextView? = null
    private var tvBarCodesRequired: TextView? = null
    private var tvSignatureRequired: TextView? = null
    private var rlMoreOptions: RelativeLayout? = null
    private val iAddress = 0

    private var tvName: TextView? = null
    /**
     * Set by render when there is no task to show, just before it leaves the screen.
     */
    internal var taskDeleted: Boolean = false
    private var tvOrderID: TextView? = null
    private var rlOrderID: RelativeLayout? = null
    private var tvPositiveAction: TextView? = null
    private var tvNegativeSlider: TextView? = null
    private var tvPositiveSlider: TextView? = null
    private var rvRefrenceImages: RecyclerView? = null

    /**
     * This function sets the localized texts of the labels and buttons of the screen
     */
    private fun setStrings() {
        (findViewById<View>(R.id.tvTotalEarnings) as TextView).text = Restring.getString(this, R.string.more_details)
        (findViewById<View>(R.id.tvInvoiceLabel) as TextView).text = Restring.getString(this, R.string.invoice)
        (findViewById<View>(co.drivingenjoy.driver.R.id.tvSignatureLabel) as TextView).text = Restring.getString(this, R.string.signature)
        (findViewById<View>(R.id.tvBarCodes) as TextView).text = Restring.getString(this, R.string.barcode)
        (findViewById<View>(R.id.tvImages) as TextView).text = Restring.getString(this, R.string.images)
        (findViewById<View>(R.id.tvNotes) as TextView).text = Restring.getString(this, R.string.notes)
        (findViewById<View>(R.id.tvHeader) as TextView).text = Restring.getString(this, R.string.please_sign)
        (findViewById<View>(R.id.tvReset) as TextView).text = Restring.getString(this, R.string.reset_text)
        (findViewById<View>(R.id.tvCancel) as TextView).text = Restring.getString(this, R.string.cancel_text)
        (findViewById<View>(R.id.tvBack) as TextView).text = Restring.getString(this, R.string.cancel_text)
        // The four "required" markers share one localized string; this needs the marker views to
        // be bound already, or !! throws.
        tvImagesRequired!!.text = Restring.getString(this, R.string.required)
        tvNotesRequired!!.text = Restring.getString(this, R.string.required)
        tvBarCodesRequired!!.text = Restring.getString(this, R.string.required)
        tvSignatureRequired!!.text = Restring.getString(this, R.string.required)
        tvLoadingText!!.text = Restring.getString(this, R.string.please_wait)
    }

    /**
     * Restores the current task, if missing, from the AppManager using the job id saved in
     * savedInstanceState.
     *
     * @param savedInstanceState - bundle
     * @param persistentState    - persistent state
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle, persistentState: PersistableBundle) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        Log.e(TAG, "onRestoreInstanceState")
        // Only fills a missing task, so a task already set in memory is kept and not replaced by
        // the one found from the saved job id.
        if (currentTask == null) {
            currentTask = appManager.getCurrentTask(this, savedInstanceState.getString("job_id"))
        }
    }

    /**
     * This method is used to render the whole task data. Basically it renders the details of current
     * task.
     */
    fun render() {
        // Copies the task into the shared manager before the null check below, so a null task is
        // written there as well.
        appManager.currentTask = currentTask
        try {
            // With a null task, !! throws here; the catch logs it and the null branch below then
            // closes the screen.
            currentTask!!.task_history.setListener(object : ResponsiveList.Listener {
                override fun onUpdate(updated: Boolean) {
                    setImages()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // No task means nothing can be drawn: the screen is marked as deleted and left, and the
        // rest of render is skipped.
        if (currentTask == null) {
            taskDeleted = true
            performBackAction(false)
            return
        }

        // <editor-fold desc="Initialize Values">
        var address = Utils.assign(currentTask!!.jobAddress)
        // Job description reads as "-" when there is none to show; the check further down relies
        // on this marker.
        val jobDescription = Utils.assign(currentTask!!.job_description, "", "-")
        val orderID = Utils.assign(currentTask!!.order_id)
        val jobLoad = Utils.assign(currentTask!!.job_capacity)
        val taskType = currentTask!!.taskType
        // </editor-fold>

        if (!Utils.isEmpty(orderID)) {
            rlOrderID!!.visibility = View.VISIBLE
            tvOrderID!!.text = getString(R.string.order_id) + " #"
            tvOrderID!!.append(orderID)
        } else {
            rlOrderID!!.visibility = View.GONE
        }

        // A load of "0" counts as no load; for example "0" hides the row, while "5" shows the job
        // load label, a space, then "5".
        if (!Utils.isEmpty(jobLoad) && !jobLoad.equals("0", ignoreCase = true)) {
            rlJobLoad!!.visibility = View.VISIBLE
            tvJobLoad!!.text = getString(R.string.job_load) + " "
            tvJobLoad!!.append(jobLoad)
        } else {
            rlJobLoad!!.visibility = View.GONE
        }

        // <editor-fold desc="Set Task Type View">
        val detailsTaskType: String
        // Only delivery and pick-up tasks get their type text appended; e.g. a delivery at "10:30
        // AM" reads "10:30 am - " plus the type text, while other types show just the lowercased
        // time. Lowercasing uses the device's default locale.
        if (taskType === Constants.TaskType.DELIVERY || taskType === Constants.TaskType.PICK_UP) {
            detailsTaskType = currentTask!!.getTimeOfTask(this).lowercase(Locale.getDefault()) + " - " + currentTask!!.getTaskTypeText(this)
        } else {
            detailsTaskType = currentTask!!.getTimeOfTask(this).lowercase(Locale.getDefault())
        }
        tvTaskTimeAndType!!.text = detailsTaskType
        tvTimeAndTypeMinimized!!.text = detailsTaskType
        // </editor-fold>

        if (currentTask!!.isCompleted && ((jobEarningsReport != null && jobEarningsReport!!.hasFormulaFields()) || (jobEarningsReport != null && jobEarningsReport!!.hasCustomerFormulaFields()) || currentTask!!.isRatingAndCommentEnable || currentTask!!.driverJobTotal != null || currentTask!!.customerJobTotal != null)) {
            layoutEarning!!.visibility = View.VISIBLE
        } else {
            layoutEarning!!.visibility = View.GONE
        }

        // The regex removes newline characters, so a two-line address such as "12 Main St" then
        // newline then "City" shows as "12 Main StCity" on one line.
        address = address.replace("\\n".toRegex(), "")
        tvTaskAddress!!.text = address
        tvAddressMinimized!!.text = address

        tvTaskId!!.text = currentTask!!.job_id
        // Full and minimized headers get the same localized status text and the color tied to the
        // status.
        tvTaskStatus!!.text = Restring.getString(this, currentTask!!.taskStatusDescription)
        tvTaskStatus!!.setTextColor(ContextCompat.getColor(this, currentTask!!.taskStatus.colorResourceId))
        tvTaskStatusMinimized!!.text = Restring.getString(this, currentTask!!.taskStatusDescription)
        tvTaskStatusMinimized!!.setTextColor(ContextCompat.getColor(this, currentTask!!.taskStatus.colorResourceId))

        val fullName = Utils.assign(currentTask!!.customerName)
        tvName!!.text = fullName
        // An empty customer name is swapped for the "no recipient" text rather than leaving the
        // line blank.
        if (fullName.length == 0) {
            tvName!!.text = Restring.getString(this, R.string.no_recipient_text)
        }

        // The description block appears if there is either a real description or reference images;
        // HTML content is turned into styled text, anything else is set as plain text.
        if (currentTask!!.hasReferenceImages() || !jobDescription.equals("-", ignoreCase = true)) {
            findViewById<View>(R.id.rlDescription).visibility = View.VISIBLE
            val jobDesc = Utils.parseText(jobDescription)
            if (Utils.isContainHtml(jobDesc))
                tvDescription!!.text = Utils.fromHtml(jobDesc)
            else
                tvDescription!!.text = jobDesc
            if (currentTask!!.hasReferenceImages()) {
                rvRefrenceImages?.visibility = View.VISIBLE
                // Reference images scroll sideways in a horizontal list fed from the task's
                // ref_images field.
                rvRefrenceImages?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                rvRefrenceImages?.adapter = ReferenceImagesAdapter(this, currentTask!!.fields.ref_images)
            }
        } else {
            findViewById<View>(R.id.rlDescription).visibility = View.GONE

        }
        // Each helper draws its own section from currentTask.
        setContactDetailsVisibility()
        setNotesAndBarCodes()
        setImages()
        showCustomFields()
        showSignature()
        setAppOptionalFields()
        updateMap()

        manageActionButtonsVisibility()
        setImages()
        setAutomaticBarcode()

        // Loading is done, so the progress bar, overlay, loading text and negative button are
        // hidden; the timer below may show the negative button again.
        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText)

        // Button and slider labels come from the next status that each action would move the task
        // to.
        tvPositiveAction!!.text = Restring.getString(this, currentTask!!.getNextPositiveStatus().activeResourceId)
        btnNegativeAction!!.text = Restring.getString(this, currentTask!!.getNextNegativeStatus().activeResourceId)

        tvPositiveSlider!!.text = Restring.getString(this, currentTask!!.getNextPositiveStatus().activeResourceId)
        tvNegativeSlider!!.text = Restring.getString(this, currentTask!!.getNextNegativeStatus().activeResourceId)

        manageNegativeButtonsVisibility(rlMoreOptions)
        // Runs once for one second; the 500 ms ticks do nothing, and only onFinish acts.
        object : CountDownTimer(1000, 500) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                if (!previewSeen)
                    showNegativeButton()
            }
        }.start()
        setImages()

        // Completed tasks have no navigation, so that block is hidden for them and shown for all
        // others.
        findViewById<View>(R.id.rlNavigation).visibility = if (currentTask!!.isCompleted) View.GONE else View.VISIBLE
        findViewById<View>(iAddress).isEnabled = !currentTask!!.isCompleted
    }
}
