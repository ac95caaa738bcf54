/*
 * Drives the task details screen, showing or hiding sections, "required" labels and the
 * status-change controls from the current task's status, the fleet settings and what the driver
 * has already entered. The shown methods share currentTask, the bound view fields, addImageItems
 * and signatureInsertedId, and write only view visibility plus the isStatusChangeInProgress flag.
 * Apart from the null check in manageActionButtonsVisibility, they dereference these fields with
 * !!, so the views must be bound and the task loaded before any of them runs. For completed tasks
 * setAppOptionalFields counts the notes and barcode rows already added, so those lists must be
 * filled before it is called to get the right result.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.obvalin.R
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddImageItem
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils
import java.util.ArrayList

/**
 * The activity is its own listener for map readiness, clicks, the signature pad, the notification
 * dialog, the seek bar, media completion, popup menu items, custom views and location updates, so
 * all those callbacks arrive on this class.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {
    /**
     * When null, manageActionButtonsVisibility clears the status-change flag and leaves the
     * screen; every other shown method assumes it is set.
     */
    internal var currentTask: Task? = null
    private var imgSignature: ImageView? = null
    /**
     * Non-null means a signature counts as captured, which decides whether a completed task shows
     * its signature section and whether an in-progress task shows the signature "required" label.
     */
    internal var signatureInsertedId: String? = null
    internal var isStatusChangeInProgress: Boolean = false
    private var layoutActionButtons: View? = null
    private var rlPositiveAction: RelativeLayout? = null
    private var fleetInfo: FleetInfo? = null
    private var tvNotesRequired: TextView? = null
    private var tvBarCodesRequired: TextView? = null
    private var tvImagesRequired: TextView? = null
    private var tvSignatureRequired: TextView? = null
    private var vSignatureView: View? = null
    private var llNotes: LinearLayout? = null
    private var llBarcode: LinearLayout? = null
    private var rlAddImages: RelativeLayout? = null
    private var rlAddNotes: RelativeLayout? = null
    private var rlBarCode: RelativeLayout? = null
    /**
     * Its size plays the same role for images that the child counts of llNotes and llBarcode play
     * for notes and barcodes.
     */
    internal var addImageItems: ArrayList<AddImageItem> = ArrayList()
    private var llScanBarCodeAtDelivery: LinearLayout? = null
    private var tvBarcodeRequiredAtDelivery: TextView? = null
    private var scanBarCodeIVAtDelivery: AppCompatImageView? = null
    private var layoutSlider: View? = null

    /**
     * False for a task that is not completed hides the slider and positive button and shows the
     * disabled snackbar.
     */
    private var isTaskEditable: Boolean = false

    /**
     * The delivery barcode section appears only when the task has a barcode, its next positive
     * status is SUCCESSFUL and the fleet has automatic_barcode; the && order means fleet info is
     * read only when the first two checks pass.
     */
    private fun setAutomaticBarcode() {
        if (!Utils.isEmpty(currentTask!!.barcode) && currentTask!!.nextPositiveStatus.value == TaskStatus.SUCCESSFUL.value && getFleetInfo()!!.automatic_barcode) {
            val layoutAutomaticBarcode = findViewById<View>(R.id.layoutBarcodeAtDelivery)
            layoutAutomaticBarcode.visibility = View.VISIBLE
            // A verified barcode shows the scanned row and hides the scan icon, while an
            // unverified one does the reverse so the driver can scan.
            if (currentTask!!.isBarcodeVerified) {
                llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
                scanBarCodeIVAtDelivery?.visibility = View.GONE
            } else {
                llScanBarCodeAtDelivery!!.visibility = View.GONE
                scanBarCodeIVAtDelivery?.visibility = View.VISIBLE
            }
            val fields = currentTask!!.fields
            // The required label follows verify_barcode_at_delivery alone, whether or not the
            // barcode is already verified.
            tvBarcodeRequiredAtDelivery!!.visibility = if (fields.verify_barcode_at_delivery) View.VISIBLE else View.GONE
        } else {
            val layoutAutomaticBarcode = findViewById<View>(R.id.layoutBarcodeAtDelivery)
            layoutAutomaticBarcode.visibility = View.GONE
        }
    }

    /*
     * Shows or hides the action buttons and sliders for the current task
     */
    private fun manageActionButtonsVisibility() {
        // Returning here, before any !! dereference, avoids a crash when the task is missing.
        if (currentTask == null) {
            isStatusChangeInProgress = false
            performBackAction(true)
            return
        }
        // Completed tasks skip this branch even when not editable, so they still reach the normal
        // button logic.
        if (!isTaskEditable && !currentTask!!.isCompleted) {
            Utils.setVisibility(View.GONE, layoutSlider, rlPositiveAction)
            showDisableSnackbar()
        } else {
            /*
             * Show the action buttons
             */
            dismissSnackbar()
            // A next positive status of -1 means there is no further step, so both controls are
            // hidden.
            if (currentTask!!.nextPositiveStatus.value == -1) {
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider)
            } else {
                if (currentTask!!.hasSliders()) {
                    // The slider stays hidden while the signature view is open, and resetSliders
                    // then returns the sliders to their starting state.
                    if (vSignatureView!!.visibility != View.VISIBLE)
                        layoutSlider!!.visibility = View.VISIBLE
                    layoutActionButtons!!.visibility = View.GONE
                    rlPositiveAction!!.visibility = View.GONE
                    resetSliders()
                } else {
                    rlPositiveAction!!.visibility = View.VISIBLE
                    layoutSlider!!.visibility = View.GONE
                    layoutActionButtons!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Each of the four fields is kept only if the task defines it, then narrowed by status: in
     * progress always shows it, a task neither in progress nor completed hides it, and a completed
     * task shows it only with content. For example, a completed task with a notes field but no
     * rows in llNotes gets hasNotes false, so layoutNotes becomes GONE.
     */
    private fun setAppOptionalFields() {
        /*
* checks for task has all fields
* */
        var hasNotes = currentTask!!.hasNotes()
        var hasBarcode = currentTask!!.hasBarcode()
        var hasImages = currentTask!!.hasImages()
        var haveSignature = currentTask!!.hasSignature()
        // Invoices apply only to successful tasks, and hasInvoice is not called otherwise.
        var hasInvoices = currentTask!!.isSuccessful && currentTask!!.hasInvoice(this)
        /*
         * fields are shown while the task is in progress,
         * or once it is completed if they have content
         */
        if (hasNotes) {
            hasNotes = if (currentTask!!.isInProgress) {
                true
            } else if (!currentTask!!.isCompleted) {
                false
            } else {
                llNotes!!.childCount > 0
            }
        }

        if (hasBarcode) {
            hasBarcode = if (currentTask!!.isInProgress) {
                true
            } else if (!currentTask!!.isCompleted) {
                false
            } else {
                llBarcode!!.childCount > 0
            }
        }

        if (hasImages) {
            hasImages = if (currentTask!!.isInProgress) {
                true
            } else if (!currentTask!!.isCompleted) {
                false
            } else {
                addImageItems.size > 0
            }
        }

        if (haveSignature) {
            haveSignature = if (currentTask!!.isInProgress) {
                true
            } else if (!currentTask!!.isCompleted) {
                false
            } else {
                signatureInsertedId != null
            }
        }

        // This method only ever makes the invoice layout visible; it never hides it.
        if (hasInvoices)
            findViewById<View>(R.id.layoutInvoice).visibility = View.VISIBLE

        /*
         * shows each field section and its "required" label
         * when the field is mandatory and still empty
         */
        if (!hasNotes) findViewById<View>(R.id.layoutNotes).visibility = View.GONE else {
            // The label shows only for an in-progress task with no notes whose "notes" field is
            // mandatory. After one note row is added, the count is 1 and the next call hides the
            // label.
            tvNotesRequired!!.visibility =
                    if (currentTask!!.isInProgress && llNotes!!.childCount == 0) {
                        val appOptionalField = currentTask!!.getAppOptionalField("notes")
                        if (appOptionalField.isMandatory) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    } else {
                        View.GONE
                    }
            findViewById<View>(R.id.layoutNotes).visibility = View.VISIBLE
        }
        /*
* Barcode has been shown here
* */
        if (!hasBarcode) findViewById<View>(R.id.layoutBarcode).visibility = View.GONE else {
            tvBarCodesRequired!!.visibility = if (currentTask!!.isInProgress && llBarcode!!.childCount == 0) {
                val appOptionalField = currentTask!!.getAppOptionalField("barcode")
                if (appOptionalField.isMandatory) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else
                View.GONE
            findViewById<View>(R.id.layoutBarcode).visibility = View.VISIBLE
        }

        /*
* Add images
* */
        if (!hasImages) findViewById<View>(R.id.layoutImages).visibility = View.GONE else {
            tvImagesRequired!!.visibility = if (currentTask!!.isInProgress && addImageItems.isEmpty()) {
                val appOptionalField = currentTask!!.getAppOptionalField("images")
                if (appOptionalField.isMandatory) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else
                View.GONE
            findViewById<View>(R.id.layoutImages).visibility = View.VISIBLE
        }

        /*
* Signature
* */
        if (!haveSignature)
            findViewById<View>(R.id.layoutSignature).visibility = View.GONE
        else {
            tvSignatureRequired!!.visibility = if (currentTask!!.isInProgress && signatureInsertedId == null) {
                val appOptionalField = currentTask!!.getAppOptionalField("signature")
                if (appOptionalField.isMandatory) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else
                View.GONE
            findViewById<View>(R.id.layoutSignature).visibility = View.VISIBLE
        }
        // For completed tasks this overrides every required label set above.
        if (currentTask!!.isCompleted) {
            tvNotesRequired!!.visibility = View.GONE
            tvBarCodesRequired!!.visibility = View.GONE
            tvImagesRequired!!.visibility = View.GONE
            tvSignatureRequired!!.visibility = View.GONE
        }

        // This reads the task's own isEditable, not the isTaskEditable field used by
        // manageActionButtonsVisibility.
        val isEditable = currentTask!!.isEditable
        rlAddImages!!.visibility = if (isEditable) View.VISIBLE else View.GONE
        rlAddNotes!!.visibility = if (isEditable) View.VISIBLE else View.GONE
        rlBarCode!!.visibility = if (isEditable) View.VISIBLE else View.GONE
        imgSignature!!.isEnabled = !isEditable

        // This runs after the sections were shown, so it overrides them. A non-editable task that
        // is accepted, assigned or acknowledged hides all four sections, but the invoice layout is
        // left as it was.
        if (!isEditable && (currentTask!!.getTaskStatus() == TaskStatus.ACCEPTED ||
                        currentTask!!.getTaskStatus() == TaskStatus.ASSIGNED ||
                        currentTask!!.getTaskStatus() == TaskStatus.ACKNOWLEDGED
                        )) {
            findViewById<View>(R.id.layoutNotes).visibility = View.GONE
            findViewById<View>(R.id.layoutBarcode).visibility = View.GONE
            findViewById<View>(R.id.layoutImages).visibility = View.GONE
            findViewById<View>(R.id.layoutSignature).visibility = View.GONE
        }


        // The same hiding applies to a non-editable started task whose next step is ARRIVED.
        if (!isEditable && (currentTask!!.getTaskStatus() == TaskStatus.STARTED &&
                        currentTask!!.getNextPositiveStatus() == TaskStatus.ARRIVED)) {
            findViewById<View>(R.id.layoutNotes).visibility = View.GONE
            findViewById<View>(R.id.layoutBarcode).visibility = View.GONE
            findViewById<View>(R.id.layoutImages).visibility = View.GONE
            findViewById<View>(R.id.layoutSignature).visibility = View.GONE
        }


    }
}
