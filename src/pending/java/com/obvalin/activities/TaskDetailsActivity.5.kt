/*
 * Shows one task over a map with a bottom sheet, rebuilding the sheet's sections from the task.
 * Custom field views come from the task's custom fields. Notes, barcodes, images and the signature
 * come from its task_history. Bottom sheet state changes move and toggle the floating buttons and
 * the minimized address row, and may place the task location once the map is ready. The build
 * methods dereference currentTask and the layout fields with !!, so those must be assigned before
 * the methods run. setImages fills addImageItems before it calls showImages.
 */
package com.obvalin.activities

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.adapter.AddedImagesAdapter
import com.obvalin.appdata.Constants
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldConditionalView
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddImageItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

/**
 * The activity registers itself for each implemented callback, including map readiness, clicks,
 * signature, seek bar, media completion, popup menu and location changes.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {
    private var layoutMap: View? = null
    private lateinit var rvAddedImages: RecyclerView
    internal var addImagesAdapter: AddedImagesAdapter? = null
    /**
     * The list is cleared and refilled in place by setImages, and the same list is handed to the
     * adapter when it is first created.
     */
    internal var addImageItems = ArrayList<AddImageItem>()
    private lateinit var rlAddressMinimized: RelativeLayout
    /**
     * Set true in the expanded state and false in the collapsed state; while dragging or settling
     * it decides whether the minimized address row still needs hiding.
     */
    private var isExpanded = false
    /**
     * Checked on collapse so that setTaskLocation is attempted only while this is false.
     */
    private var isSetTaskLocation = false

    internal var currentTask: Task? = null

    private var llCustomFields: LinearLayout? = null
    private var llNotes: LinearLayout? = null
    private var llBarcode: LinearLayout? = null
    private var llImages: LinearLayout? = null

    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>

    // signature
    private var rlAddSignature: RelativeLayout? = null
    private var vSignatureView: View? = null

    /**
     * Clears the container and adds one view per shown field, chosen by data_type. Fields with
     * isShow false are skipped without changing their required flag. A shown field of an unlisted
     * type adds no view.
     */
    private fun showCustomFields() {
        llCustomFields!!.removeAllViews()
        if (currentTask!!.hasCustomFields()) {
            currentTask!!.fields.custom_field.forEach {
                Log.e(TAG, it.toString())
                if (it.isShow) {
                    val customView: View? = when (it.data_type) {
                        "Telephone", "Number", "URL", "Text", "Email", "Barcode" -> CustomFieldTextView(this).render(it)
                        "Checklist", "Table" -> CustomFieldCheckList(this).render(it)
                        "Dropdown" -> CustomFieldDropDownView(this).render(it)
                        "Date", "Datetime-Past", "Date-Past", "Date-Today", "Datetime-Future", "Date-Future", "Date-Time" -> CustomFieldCalendarView(this).render(it)
                        "Image" -> CustomFieldImageView(this).render(it)
                        "Audio" -> CustomFieldAudioView(this).render(it)
                        "Checkbox" -> CustomFieldCheckBox(this).render(it)
                        "Document",
                        "DocumentWithExpiry" -> CustomFieldDocumentView(this).render(it)
                        "Conditional-Dropdown",
                        "Conditional-Checkbox" -> CustomFieldConditionalView(this).render(it)
                        "BarcodeVerification" -> CustomFieldVerifyBarcodeView(this).render(it)
                        else -> {
                            // unsupported types are shown nowhere, so they cannot be required
                            it.setRequired("0")
                            null
                        }
                    }
                    if (customView != null) {
                        llCustomFields!!.addView(customView)
                    }
                }
            }
        }

    }

    /**
     * Maps a bottom sheet state to UI changes. Settling and dragging hide both buttons. Collapsed
     * sets the button margins and the peek height, and expanded hides the buttons and the address
     * row. Other states change nothing.
     */
    private fun setUIonStateChange(newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_SETTLING, BottomSheetBehavior.STATE_DRAGGING -> {
                fabNavigation.hide()
                fabCurrentLocation.hide()
                if (!isExpanded)
                    rlAddressMinimized.visibility = View.GONE
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                // Location placing needs the map from onMapReady and a connection, so collapsing
                // before either is ready defers it to a later collapse.
                if (!isSetTaskLocation && NetworkUtils.isDeviceOnline(this) && googleMap != null) {
                    setTaskLocation()
                }
                Utils.hideSoftKeyboard(this)
                // With the signature pad showing, the sheet keeps only a 30dp peek and no buttons,
                // leaving room to sign on the screen behind it.
                if (vSignatureView!!.visibility == View.VISIBLE) {
                    mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 30f)
                    fabNavigation.hide()
                    fabCurrentLocation.hide()
                } else {
                    rlAddressMinimized.visibility = View.VISIBLE
                    // -1 when there is no next positive status
                    val taskActionPositiveValue: Int = if (currentTask != null) currentTask!!.nextPositiveStatus.value else -1
                    // Worked values: with a next positive status the margins become 142dp bottom
                    // and 180dp top and the peek is 170dp. Without one they stay 72dp and 110dp
                    // and the peek is 100dp.
                    var fabNavigationMarginBottom = 72
                    var fabNavigationMarginTop = 110
                    if (taskActionPositiveValue != -1) {
                        fabNavigationMarginBottom += 70
                        fabNavigationMarginTop += 70
                    }
                    val layoutParams = fabNavigation.layoutParams as CoordinatorLayout.LayoutParams
                    layoutParams.setMargins(0, 0, Utils.dpToPx(this, 28f), Utils.dpToPx(this, fabNavigationMarginBottom.toFloat()))
                    fabNavigation.layoutParams = layoutParams
                    val layoutParams2 = fabCurrentLocation.layoutParams as CoordinatorLayout.LayoutParams
                    layoutParams2.setMargins(Utils.dpToPx(this, 28f), 0, 0, Utils.dpToPx(this, fabNavigationMarginTop.toFloat()))
                    fabCurrentLocation.layoutParams = layoutParams2
                    // The peek height tracks the navigation button's bottom margin plus 28dp, so
                    // the collapsed sheet sits just below that button.
                    mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, (fabNavigationMarginBottom + 28).toFloat())
                    // Navigation is offered only for unfinished tasks, while the current location
                    // button is always shown here.
                    if (currentTask != null && !currentTask!!.isCompleted) fabNavigation.show()
                    fabCurrentLocation.show()
                }
                isExpanded = false
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                // Expanding closes an open signature pad and brings the map back.
                if (vSignatureView!!.visibility == View.VISIBLE) {
                    vSignatureView!!.visibility = View.GONE
                    layoutMap!!.visibility = View.VISIBLE
                }
                manageActionButtonsVisibility()
                fabNavigation.hide()
                fabCurrentLocation.hide()
                rlAddressMinimized.visibility = View.GONE
                isExpanded = true
            }
        }
    }

    // notes and bar codes
    private fun setNotesAndBarCodes() {
        // Both containers are emptied first so that repeated calls do not duplicate rows. History
        // is then replayed in order, so an added entry and its later update each produce their own
        // row. Entries of any other type are skipped.
        llBarcode!!.removeAllViews()
        llNotes!!.removeAllViews()
        for (i in 0 until currentTask!!.task_history.size) {
            when (currentTask!!.task_history[i].type) {
                "text_added", "text_updated" -> addNote(AddNoteItem(currentTask!!.task_history[i], this))
                "barcode_added", "barcode_updated" -> addBarcode(AddBarcodeItem(currentTask!!.task_history[i], this), false)
            }
        }
    }

    // images
    private fun setImages() {
        //return when there is no current task
        currentTask ?: return

        // Only "image_added" entries become image items; other image-related history types are not
        // collected here.
        val taskHistoryItems: ArrayList<TaskHistory> = currentTask!!.task_history
        addImageItems.clear()
        for (i in taskHistoryItems.indices) {
            when (taskHistoryItems[i].type) {
                "image_added" -> addImageItems.add(AddImageItem(taskHistoryItems[i]))
            }
        }
        showImages()
    }

    // signature
    internal var signatureInsertedId: String? = null
    internal var signatureBitmap: Bitmap? = null
    internal var rlSignatureImage: RelativeLayout? = null
    internal var rlSignatureProgress: RelativeLayout? = null

    private fun showSignature() {
        // Both fields are reset first, so if no signature entry exists they stay null after the
        // scan.
        signatureBitmap = null
        signatureInsertedId = null
        var isImageFound = false
        // the latest signature entry is at the end of the history
        val taskHistoryList = currentTask!!.task_history
        // Scanning from the end means the first match is the newest signature entry, and the loop
        // stops there.
        for (position in taskHistoryList.indices.reversed()) {
            val taskHistory = taskHistoryList[position]
            if (taskHistory.type == "signature_image_added" || taskHistory.type == "signature_image_updated") {
                signatureInsertedId = taskHistory.id
                // Passes the entry's description to the String overload of showSignature.
                showSignature(taskHistory.description)
                isImageFound = true
                break
            }

        }
        rlSignatureProgress!!.visibility = View.GONE
        rlSignatureImage!!.visibility = if (isImageFound) View.VISIBLE else View.GONE
        // The add-signature control appears only when the task is editable and no signature was
        // found. An existing signature therefore hides it even on an editable task.
        rlAddSignature!!.visibility = if (currentTask!!.isEditable && !isImageFound) View.VISIBLE else View.GONE
    }

    private fun showImages() {
        // When the task reports no images, llImages is left at whatever visibility it already had.
        if (currentTask!!.hasImages()) {
            if (addImageItems.size > 0) {

                /**
                 * Added images layout visibility is set to visible for a task if
                 * task status is one of the following:-
                 */
                val taskStatus = currentTask!!.taskStatus
                // && binds tighter than ||, so the last clause reads (STARTED && no arrive
                // option). A started task with an arrive option keeps the images hidden until it
                // reaches ARRIVED.
                val isVisible = taskStatus == Constants.TaskStatus.ARRIVED
                        || taskStatus == Constants.TaskStatus.SUCCESSFUL
                        || taskStatus == Constants.TaskStatus.FAILED
                        || taskStatus == Constants.TaskStatus.STARTED && !currentTask!!.hasArriveOption()

                Utils.setVisibility(if (isVisible) View.VISIBLE else View.GONE, llImages)
                // The adapter is created on the first call only; later calls just refresh it after
                // setImages has refilled addImageItems.
                if (addImagesAdapter == null) {
                    addImagesAdapter = AddedImagesAdapter(this, addImageItems)
                    rvAddedImages.adapter = addImagesAdapter
                } else {
                    addImagesAdapter!!.notifyDataSetChanged()
                }
            } else {
                llImages!!.visibility = View.GONE
            }
        }
    }

    /**
     * Stores the map so that the collapse handling can see it is ready, then draws it with
     * updateMap.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        updateMap()
    }

    /**
     * Must be assigned before showCustomFields runs, because that method logs with it and lateinit
     * throws if it is read while unassigned.
     */
    internal lateinit var TAG: String
    /**
     * Both buttons are read by setUIonStateChange, so they must be initialised before any bottom
     * sheet state change arrives.
     */
    private lateinit var fabNavigation: FloatingActionButton
    private lateinit var fabCurrentLocation: FloatingActionButton
    /**
     * Null until onMapReady, and the collapsed-state location placing checks for that.
     */
    private var googleMap: GoogleMap? = null
}
