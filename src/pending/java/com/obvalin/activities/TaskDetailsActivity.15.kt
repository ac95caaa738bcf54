/*
 * Shows a task's details with a map, a bottom sheet and a slider, and lets the agent change the
 * task's status. Dragging the slider calls onProgressChanged, which calls onSlide to preview the
 * next status. Releasing it calls onStopTrackingTouch, which snaps the slider and hands off to
 * onSlideCompleted: the ends call resolveAction and the middle calls resetSliders. The menu's
 * status list goes through updateJobStatus, which either asks for a reason or calls
 * apiUpdateJobStatus directly. currentTask is shared by nearly every method and must be set before
 * any slider, menu or item event arrives.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.DialogWithListAndButtons
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnListItemClickListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils
import kotlin.math.abs

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
    TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {

    private var tvNegativeSlider: TextView? = null
    /**
     * Sent to the server only when apiUpdateJobStatus is called with isCancleOrUpdate true, so it
     * must be filled before that call.
     */
    private var reason: String? = null

    private lateinit var slider: OnlySeekableSeekBar

    private var llSlider: LinearLayout? = null
    private var tvChangingStatus: TextView? = null
    private var googleMap: GoogleMap? = null
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private var llImages: LinearLayout? = null
    private var llNotes: LinearLayout? = null
    private var llBarcode: LinearLayout? = null
    private var tvSignatureRequired: TextView? = null
    private var tvImagesRequired: TextView? = null
    private var tvNotesRequired: TextView? = null
    private var tvBarCodesRequired: TextView? = null
    /**
     * Dereferenced with !! in the slider, menu and itemAdded paths, so those fail if it is still
     * null.
     */
    internal var currentTask: Task? = null
    /**
     * While true, the related-task menu item shows a wait message instead of opening.
     */
    internal var isStatusChangeInProgress = false

    /**
     * Reacts to an event string about a custom field. Additions and updates always hide the
     * matching "required" label. Deletions show it again only when the field is mandatory. A null
     * or unknown type does nothing, and signatures have no delete case here.
     */
    fun itemAdded(type: String?) {
        type?.let {
            when (it) {
                "barcode_added", "barcode_updated" -> {
                    tvBarCodesRequired!!.visibility = View.GONE
                }
                "barcode_deleted" -> {
                    // The label comes back only after the last barcode is removed, not after every
                    // deletion.
                    if (llBarcode!!.childCount == 0) {
                        tvBarCodesRequired!!.visibility = if (currentTask!!.getAppOptionalField("barcode").isMandatory) View.VISIBLE else View.GONE
                    }
                }
                "text_added", "text_updated" -> {
                    tvNotesRequired!!.visibility = View.GONE
                }
                "text_deleted" -> {
                    if (llNotes!!.childCount == 0) {
                        tvNotesRequired!!.visibility = if (currentTask!!.getAppOptionalField("notes").isMandatory) View.VISIBLE else View.GONE
                    }
                }
                "signature_image_added", "signature_image_updated" -> {
                    tvSignatureRequired!!.visibility = View.GONE
                }
                "image_added", "image_updated" -> {
                    tvImagesRequired!!.visibility = View.GONE
                }
                "image_deleted" -> {
                    // For images, the container's visibility decides, not its child count as for
                    // barcodes and notes.
                    if (llImages!!.visibility == View.GONE) {
                        tvImagesRequired!!.visibility = if (currentTask!!.getAppOptionalField("images").isMandatory) View.VISIBLE else View.GONE
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Uses the coordinates held in LocationUtils, and does nothing until the map has been set.
     */
    private fun moveToCurrentPosition() {
        if (googleMap != null) {
            val latLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
            val position = CameraPosition.Builder().target(latLng).zoom(13f).tilt(41.25f).build()
            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    /**
     * With a negative button, 50 is the neutral centre and opacity grows with distance from it:
     * progress 75 gives 2 × 0.25 = 0.5 on the success colour, and 10 gives |2 × -0.40| = 0.8 on
     * the failed colour. Exactly 50 changes only the label visibility. Without a negative button,
     * opacity is progress / 100, so 30 gives 0.3.
     */
    private fun onSlide(progress: Int) {
        // The slider's hint labels stay hidden for the whole drag; resetSliders brings them back.
        llSlider!!.visibility = View.GONE

        if (currentTask!!.isNegativeButtonEnable) {
            if (progress > 50) {
                tvChangingStatus!!.visibility = View.VISIBLE
                tvChangingStatus!!.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        Constants.TaskStatus.SUCCESSFUL.colorResourceId
                    )
                )
                tvChangingStatus!!.text = Restring.getString(
                    this,
                    currentTask!!.nextPositiveStatus.activeResourceId
                )
                val alpha = 2 * ((progress - 50) / 100f)
                tvChangingStatus!!.alpha = alpha
            } else
                if (progress < 50) {
                    tvChangingStatus!!.visibility = View.VISIBLE
                    tvChangingStatus!!.text = Restring.getString(
                        this,
                        currentTask!!.nextNegativeStatus.activeResourceId
                    )
                    tvChangingStatus!!.setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            Constants.TaskStatus.FAILED.colorResourceId
                        )
                    )
                    val alpha = abs(2 * ((progress - 50) / 100f))
                    tvChangingStatus!!.alpha = alpha
                }
        } else {
            if (progress > 5) {
                tvChangingStatus!!.visibility = View.VISIBLE
                tvChangingStatus!!.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        Constants.TaskStatus.SUCCESSFUL.colorResourceId
                    )
                )
                tvChangingStatus!!.text = Restring.getString(
                    this,
                    currentTask!!.nextPositiveStatus.activeResourceId
                )
                val alpha = progress / 100f
                tvChangingStatus!!.alpha = alpha
            } else {
                // Pushes values of 5 or less back to 5, so the slider cannot be dragged to the
                // negative end in this mode.
                slider.progress = 5
            }
        }
    }

    /**
     * Only the exact ends trigger an action. This works because onStopTrackingTouch has already
     * snapped the value to 0, 50 or 100.
     */
    private fun onSlideCompleted(progress: Int) {
        when (progress) {
            100 -> performSlidePositionAction()
            0 -> performSlideNegativeAction()
            else -> resetSliders()
        }
    }

    private fun performSlidePositionAction() {
        tvChangingStatus!!.text = Restring.getString(this, R.string.changing)
        slider.visibility = View.GONE
        resolveAction(true)
    }

    /**
     * In single-direction mode the negative end cannot normally be reached, and if it is, the
     * slider is just reset.
     */
    private fun performSlideNegativeAction() {
        if (currentTask!!.isNegativeButtonEnable) {
            tvChangingStatus!!.text = Restring.getString(this, R.string.changing)
            slider.visibility = View.GONE
            resolveAction(false)
        } else {
            resetSliders()
        }
    }

    /**
     * Puts the slider back after a cancelled drag. Negative-button visibility is refreshed first,
     * then the slider is shown. 50 ms later, the status text is hidden and the hint labels
     * reappear.
     */
    internal fun resetSliders() {
        if (slider == null) {
            return
        }
        manageNegativeButtonsVisibility(tvNegativeSlider)
        slider.visibility = View.VISIBLE
        Handler().postDelayed(object : Runnable {
            override fun run() {
                tvChangingStatus!!.visibility = View.INVISIBLE
                Utils.setVisibility(View.VISIBLE, llSlider)
            }
        }, 50)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // This also fires for programmatic changes, such as the snap in onStopTrackingTouch, so
        // the preview follows the snapped value.
        onSlide(seekBar.progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Snap to either end, otherwise back to the middle
        seekBar.progress = if (seekBar.progress > 80) 100 else if (seekBar.progress < 20) 0 else 50
        // For example, a release at 83 snaps to 100 and triggers the positive action, while 60
        // snaps to 50 and resets.
        onSlideCompleted(seekBar.progress)
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Stops the audio player of the audio custom field, if one exists, once playback ends.
        val customFieldAudioView = getCustomFieldAudioView()
        customFieldAudioView?.stopAudioPlayer(true)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // When showHitsProgressError returns true, no menu item is handled.
        if (showHitsProgressError()) {
            return false
        }
        when (item.itemId) {
            R.id.menu_change_status -> {
                openDialogWithList()
                return true
            }
            R.id.menu_edit_task -> {
                openEditTaskActivity()
                return true
            }
            R.id.menu_export_task -> {
                apiExportJob()
                return true
            }
            R.id.menu_related_task -> run {
                if (isStatusChangeInProgress) {
                    Utils.snackBar(
                        this,
                        Restring.getString(this, R.string.please_wait_text)
                    )
                } else {
                    // The bottom sheet is collapsed before the related task is rendered.
                    mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    renderRelatedTask()
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Runs only when checkInternet passes. Offers all nine statuses in a fixed order, with the
     * task's current status value passed to the dialog. The selected status value goes to
     * updateJobStatus.
     */
    private fun openDialogWithList() {
        if (checkInternet()) {
            val taskStatusList = ArrayList<Constants.TaskStatus>()
            taskStatusList.add(Constants.TaskStatus.UNASSIGNED)
            taskStatusList.add(Constants.TaskStatus.ASSIGNED)
            taskStatusList.add(Constants.TaskStatus.ACKNOWLEDGED)
            taskStatusList.add(Constants.TaskStatus.STARTED)
            taskStatusList.add(Constants.TaskStatus.ARRIVED)
            taskStatusList.add(Constants.TaskStatus.SUCCESSFUL)
            taskStatusList.add(Constants.TaskStatus.FAILED)
            taskStatusList.add(Constants.TaskStatus.DECLINED)
            taskStatusList.add(Constants.TaskStatus.CANCELED)
            DialogWithListAndButtons.with(this).show(
                Restring.getString(this, R.string.change_status),
                taskStatusList, true,
                object : OnListItemClickListener {
                    override fun onListItemSelected(position: Int, statusValue: Int) {
                        updateJobStatus(statusValue)
                    }
                }, currentTask!!.taskStatus.value
            )
        }
    }

    private fun updateJobStatus(selectedTaskStatus: Int) {
        // Failed and canceled need a reason, so they go through the reason dialog. Every other
        // status is sent straight away without one.
        if (selectedTaskStatus == Constants.TaskStatus.FAILED.value || selectedTaskStatus == Constants.TaskStatus.CANCELED.value) {
            addReasonForUpdatingStatusDialog(selectedTaskStatus, false)
        } else {
            apiUpdateJobStatus(false, selectedTaskStatus)
        }
    }

    /**
     * Builds the token, status and job id parameters. The reason field is added only when
     * isCancleOrUpdate is true, and its value is read at call time. The callback receives the
     * selected status so it can act on the response.
     */
    private fun apiUpdateJobStatus(isCancleOrUpdate: Boolean, selectedTaskStatus: Int) {
        val commonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_status", selectedTaskStatus)
            .add("job_id", currentTask!!.job_id)
        if (isCancleOrUpdate) {
            commonParams.add("reason", reason)
        }
        RestClient.getApiInterface(this).agentChangeJobStatus(commonParams.build().map)
            .enqueue(
                ApiUpdateJobStatusCallback(
                    this,
                    selectedTaskStatus,
                    this,
                    true
                )
            )
    }
}
