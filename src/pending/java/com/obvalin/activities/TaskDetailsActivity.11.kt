/*
 * Gates a driver's request to move a task to its next positive or negative status from the detail
 * screen. resolveAction is the entry point: it stops playback, logs the choice, then runs the
 * checks for the target status. A start transition checks custom fields flagged as before-start,
 * and a completion checks uploads, mandatory notes, barcodes, images, signature and the remaining
 * custom fields. checkFieldsRequired and checkConditionalFieldsRequired add the labels of failing
 * fields to a shared list and pass a flag along. Any failure shows a dialog or snackbar and resets
 * the sliders; otherwise an optional confirmation leads to performChangeTaskStatusAction.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ConfirmationDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddImageItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

/**
 * The activity is its own listener for map, click, signature, seek bar, media completion, popup
 * menu, dialog and location callbacks, so each of those events reaches this one instance.
 */
class TaskDetailsActivity : BaseActivity(),
    OnMapReadyCallback,
    View.OnClickListener,
    SignaturePad.OnSignedListener,
    TaskNotificationDialog.Listener,
    SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener,
    CustomViewListener,
    PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {

    /* #################################################################################################################################
                                        CLASS VARIABLES
    ##################################################################################################################################
    */
    private var currentTask: Task? = null
    /**
     * This is lateinit, so it must be assigned before checkTaskForCompletion expands it; reading
     * it earlier throws.
     */
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * Any non-null value counts as the signature having been added when a mandatory signature is
     * checked at completion.
     */
    private var signatureInsertedId: String? = null
    /**
     * isAppOptionalImageUploading scans these items, and any item in UPLOADING blocks completion.
     */
    private var addImageItems: ArrayList<AddImageItem> = ArrayList()


    /**
     * Does nothing when no document view is present.
     */
    override fun deleteCustomFieldDocument(position: Int) {
        getCustomFieldDocumentView()?.deleteDocument(position)
    }


    private fun resolveAction(isPositive: Boolean) {
        stopPlayer()
        logFirebaseEvent(isPositive)
        // A negative action skips the completion checks. For a positive one,
        // checkTaskForCompletion shows its own dialog or snackbar on failure and returns false,
        // which ends the flow at the check below with no status change.
        val taskForCompletion = if (isPositive) {
            checkTaskForCompletion()
        } else {
            true
        }
        // checkTaskForCompletion has already returned true right away, because its checks only
        // apply when the next status is SUCCESSFUL.
        if (isPositive && currentTask!!.isNextStatusIsStart) {
            var isCustomFieldPassed: Boolean? = true
            var requiredFields: ArrayList<String>? = null
            if (currentTask!!.hasCustomFields()) {
                requiredFields = ArrayList()
                for (customField in currentTask!!.fields.custom_field) {
                    if (customField.isBeforeStart) {
                        // The flag only ever turns false, so once one field fails, every later
                        // field still adds its own entry to the list.
                        isCustomFieldPassed = checkFieldsRequired(isCustomFieldPassed!!, requiredFields!!, customField)

                    }
                    // Conditional fields go to the recursive check whether or not they are flagged
                    // before-start; with true, that check only validates their children flagged
                    // before-start.
                    if (customField.data_type.equals("Conditional-Checkbox", true) || customField.data_type.equals("Conditional-Dropdown", true)) {
                        isCustomFieldPassed = checkConditionalFieldsRequired(isCustomFieldPassed!!, requiredFields!!, customField, true)
                    }
                }
            }
            if (!isCustomFieldPassed!!) {
                val dialogBuilder = TaskMandatoryFieldsDialog.Builder(this)
                dialogBuilder.message(Restring.getString(this, R.string.fields_mandatory_text))
                // requiredFields is non-null here, because the flag can only become false inside
                // the hasCustomFields branch that creates the list.
                dialogBuilder.add(Restring.getString(this, R.string.custom_fields_text), requiredFields!!.toTypedArray(), View.OnClickListener { })
                dialogBuilder
                        .itemBullet('*')
                        .subItemBullet('-')
                        .listener(object : TaskMandatoryFieldsDialog.Listener {
                            override fun performPostAlertAction(backpack: Bundle?) {
                                // The sliders reset once the dialog is dismissed, so the user can
                                // try the action again.
                                resetSliders()
                            }
                        })
                        .build()
                        .show()
                // Returning here blocks the confirmation and the status change.
                return
            }
        }
        if (taskForCompletion) {
            val confirmField = currentTask!!.getAppOptionalField("confirm")
            if (confirmField != null && confirmField.isShow) {
                askUserToChangeTaskStatus(isPositive)
            } else {
                performChangeTaskStatusAction(isPositive)
            }
        }
    }


    /**
     * Runs up to three separate checks on one field, so one field can add more than one entry. The
     * result is false if the incoming flag was false or any check fails, and never turns false
     * back to true.
     */
    private fun checkFieldsRequired(isCustomFieldPassed: Boolean, requiredCustomFields: ArrayList<String>, customField: CustomField): Boolean {
        var isCustomFieldPassed = isCustomFieldPassed
        if (customField.isInComplete) {
            val statusMessage = customField.status
            val status = if (statusMessage != null
                    && statusMessage !== Constants.ActionEvent.NONE
                    && statusMessage !== Constants.ActionEvent.SUCCESSFUL) {
                " (" + statusMessage.getMessage(this) + "...)"
            } else {
                ""
            }
            requiredCustomFields.add(customField.getLabelName(this) + " " + status)
            isCustomFieldPassed = false
        }
        if (customField.needsUpdate()) {
            // The value comes from updatedValue, fleet_data and data through nested Utils.assign
            // calls, and it is the string the format checks below test.
            var value = Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data))
            var errorMsg: String? = null
            try {
                // Only Email, Telephone and URL are format-checked. An empty value is skipped
                // unless the field is mandatory, in which case it still goes to the validator.
                when (customField.data_type) {
                    "Email" -> if (value.isNotEmpty() || customField.isMandatory) {
                        errorMsg = if (!Utils.isEmailValid(value)) Restring.getString(this, R.string.invalid_email) else null
                    }
                    "Telephone" -> if (value.isNotEmpty() || customField.isMandatory) {
                        errorMsg = if (!Utils.isValidPhoneNumber(value)) Restring.getString(this, R.string.invalid_phone_number) else null
                    }
                    "URL" -> if (value.isNotEmpty() || customField.isMandatory) {
                        errorMsg = if (!Utils.isUrlValid(value)) Restring.getString(this, R.string.invalid_url) else null
                    }
                }
                if (errorMsg != null) {
                    // Unlike the incomplete entry above, this one has no space between the label
                    // and the parenthesised message.
                    requiredCustomFields.add(customField.getLabelName(this) + "(" + errorMsg + ")")
                    isCustomFieldPassed = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (errorMsg != null) {
                    isCustomFieldPassed = false
                }
            }
        }
        // A mandatory conditional checkbox fails when fleet_data is empty or equals "false" in any
        // case, such as "FALSE".
        if (customField.data_type.equals("Conditional-Checkbox", true) && customField.isMandatory) {
            if (Utils.isEmpty(customField.fleet_data) || customField.fleet_data.equals("false", true)) {
                requiredCustomFields.add(customField.getLabelName(this))
                isCustomFieldPassed = false
            }
        }
        return isCustomFieldPassed
    }


    private fun logFirebaseEvent(isPositive: Boolean) {
        // The status reached by the chosen direction supplies the localized label that is logged,
        // along with whether the task uses sliders.
        val taskStatus = if (isPositive) currentTask!!.nextPositiveStatus else currentTask!!.nextNegativeStatus
        val resId = taskStatus.passiveResourceId
        val bundle = Bundle()
        bundle.putString("status", Restring.getString(this, resId))
        bundle.putBoolean("is_slider_enable", currentTask!!.hasSliders())
        appManager.logFirebaseEvent("task_detail_view_task_status", bundle)
    }


    /**
     * Returns true for any transition other than completion, so none of the checks below run for
     * those.
     */
    private fun checkTaskForCompletion(): Boolean {
        // if task is not being completed following code will not execute
        if (currentTask!!.nextPositiveStatus.value != Constants.TaskStatus.SUCCESSFUL.value) return true
        var isReqSignatureInserted = signatureInsertedId != null
        var isTextNoteInserted = 0
        var isImageNotesInserted = 0
        var isBarcodeUpdated = 0
        // Counting the notes, images and barcodes added to the task history
        for (taskHistory in currentTask!!.task_history) when (taskHistory.type) {
            "text_added",
            "text_updated" -> isTextNoteInserted++
            "image_added" -> isImageNotesInserted++
            "barcode_added",
            "barcode_updated" -> isBarcodeUpdated++
        }
        // The task cannot be completed while an upload is still in progress
        if (isAppOptionalImageUploading() || isAudioUploading() || isDocumentUploading() || isCustomFieldImageUploading()) {
            return false
        }
        // An optional item is satisfied unless it is configured, mandatory and has no history
        // entries. For example, a mandatory notes field with one text_updated entry passes.
        val isTextNoteInsertion = if (currentTask!!.hasAppOptionalField("notes"))
            !(currentTask!!.getAppOptionalField("notes")!!.isMandatory && isTextNoteInserted <= 0)
        else
            true

        val isBarcodeInserted = if (currentTask!!.hasAppOptionalField("barcode"))
            !(currentTask!!.getAppOptionalField("barcode")!!.isMandatory && isBarcodeUpdated <= 0)
        else
            true

        val isImageInserted = if (currentTask!!.hasAppOptionalField("images"))
            !(currentTask!!.getAppOptionalField("images")!!.isMandatory && isImageNotesInserted <= 0)
        else
            true

        // The variable is reused: it starts as whether a signature exists and now holds whether
        // the signature requirement is met.
        isReqSignatureInserted = if (!currentTask!!.hasAppOptionalField("signature"))
            true
        else
            !(currentTask!!.getAppOptionalField("signature")!!.isMandatory && !isReqSignatureInserted)

        var isCustomFieldPassed = true
        var requiredCustomFields: ArrayList<String>? = null
        if (currentTask!!.hasCustomFields()) {
            requiredCustomFields = ArrayList()
            for (customField in currentTask!!.fields.custom_field) {
                // This is the reverse of the start check: at completion, only fields not flagged
                // as before-start are validated directly.
                if (!customField.isBeforeStart) {
                    isCustomFieldPassed = checkFieldsRequired(isCustomFieldPassed, requiredCustomFields, customField)

                }
                if (customField.data_type.equals("Conditional-Checkbox", true) || customField.data_type.equals("Conditional-Dropdown", true)) {
                    isCustomFieldPassed = checkConditionalFieldsRequired(isCustomFieldPassed, requiredCustomFields, customField, false)
                }
            }

        }
        // All five conditions must hold; each one that fails adds its own line to the dialog
        // below.
        val taskCanBeCompleted = isTextNoteInsertion && isBarcodeInserted && isImageInserted && isReqSignatureInserted && isCustomFieldPassed

        if (!taskCanBeCompleted) {
            val dialogBuilder = TaskMandatoryFieldsDialog.Builder(this)
            dialogBuilder.message(Restring.getString(this, R.string.fields_mandatory_text))
            if (!isTextNoteInsertion) {
                dialogBuilder.add(Restring.getString(this, R.string.add_notes))
            }
            if (!isBarcodeInserted) {
                dialogBuilder.add(Restring.getString(this, R.string.add_barcode))
            }
            if (!isImageInserted) {
                dialogBuilder.add(Restring.getString(this, R.string.add_images))
            }
            if (!isReqSignatureInserted) {
                dialogBuilder.add(Restring.getString(this, R.string.add_signature))
            }
            if (!isCustomFieldPassed) {
                dialogBuilder.add(Restring.getString(this, R.string.custom_fields_text), requiredCustomFields!!.toTypedArray(), View.OnClickListener { })
            }
            // The bottom sheet is expanded before the dialog appears, so the fields it lists are
            // visible when it closes.
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            dialogBuilder
                    .itemBullet('*')
                    .subItemBullet('-')
                    .listener(object : TaskMandatoryFieldsDialog.Listener {
                        override fun performPostAlertAction(backpack: Bundle?) {
                            resetSliders()
                        }
                    })
                    .build()
                    .show()
        }
        return taskCanBeCompleted
    }


    /**
     * Validates only the children of the option currently chosen, meaning those whose value
     * matches fleet_data ignoring case. For example, fleet_data "yes" matches a child item with
     * value "Yes". It filters them by the isCheckBeforeStart phase and recurses with the same
     * phase into nested conditional children.
     */
    private fun checkConditionalFieldsRequired(isCustomFieldPassed: Boolean, requiredCustomFields: ArrayList<String>, customField: CustomField, isCheckBeforeStart: Boolean): Boolean {
        var isCustomFieldPassed = isCustomFieldPassed
        // When nothing is selected, the function returns the incoming flag unchanged.
        if (Utils.hasData(customField.fleet_data)) {
            val list = customField.childItemList
            // The loop does not stop at the first match, so every child item with a matching value
            // is processed.
            for (i in list.indices) {
                val childItem = customField.childItemList[i]
                if (childItem.value.equals(customField.fleet_data, true)) {
                    for (childCustomField in childItem.items) {
                        if (isCheckBeforeStart) {
                            if (childCustomField.isBeforeStart) {
                                isCustomFieldPassed = checkFieldsRequired(isCustomFieldPassed, requiredCustomFields, childCustomField)
                            }
                        } else {
                            if (!childCustomField.isBeforeStart) {
                                isCustomFieldPassed = checkFieldsRequired(isCustomFieldPassed, requiredCustomFields, childCustomField)
                            }
                        }
                        if (childCustomField.data_type.equals("Conditional-Checkbox", true) || childCustomField.data_type.equals("Conditional-Dropdown", true)) {
                            isCustomFieldPassed = checkConditionalFieldsRequired(isCustomFieldPassed, requiredCustomFields, childCustomField, isCheckBeforeStart)
                        }
                    }
                }
            }
        }
        return isCustomFieldPassed
    }


    private fun isCustomFieldImageUploading(): Boolean {
        // Only Image-type custom fields are scanned, and the first image still processing triggers
        // the reset and the snackbar.
        if (currentTask?.fields?.custom_field != null) for (customField in currentTask!!.fields.custom_field) {
            if ("Image".equals(customField.data_type, true)) {
                if (Utils.hasData(customField.imageListItems)) {
                    for (imageListItem in customField.imageListItems) {
                        if (imageListItem.event.isProcessing) {
                            resetSliders()
                            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text), 2)
                            return true
                        }
                    }
                }
            }
        }
        return false
    }


    private fun isAppOptionalImageUploading(): Boolean {
        var isImageUploading = false
        // An empty list leaves the flag false; otherwise the loop stops at the first item in
        // UPLOADING.
        for (addImageItem in addImageItems) {
            isImageUploading = addImageItem.event === Constants.ActionEvent.UPLOADING
            if (isImageUploading) {
                break
            }
        }
        if (isImageUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text), 2)
            resetSliders()
        }
        return isImageUploading
    }


    private fun isAudioUploading(): Boolean {
        // With no audio view present, this counts as not uploading.
        val isAudioUploading = if (getCustomFieldAudioView() != null) {
            getCustomFieldAudioView()!!.getStatus() === Constants.ActionEvent.UPLOADING
        } else {
            false
        }
        if (isAudioUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_audio_text), 2)
            resetSliders()
        }
        return isAudioUploading
    }


    private fun isDocumentUploading(): Boolean {
        // With no document view present, this counts as not uploading.
        val isDocument = if (getCustomFieldDocumentView() != null) {
            getCustomFieldDocumentView()!!.getStatus() === Constants.ActionEvent.UPLOADING
        } else {
            false
        }
        if (isDocument) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_document_text), 2)
            resetSliders()
        }
        return isDocument
    }


    private fun askUserToChangeTaskStatus(isPositive: Boolean) {
        ConfirmationDialog.Builder(this)
                .listener(object : ConfirmationDialog.Listener {
                    // Confirming goes on with the status change; declining only resets the
                    // sliders, so the user can slide again.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performChangeTaskStatusAction(isPositive)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        resetSliders()
                    }
                })
                .build()
                .show()
    }


    private fun performChangeTaskStatusAction(isPositive: Boolean) {
        // A negative action for which checkTaskForFailure returns true opens the reason dialog
        // first. Every other case sends the location and changes the status with no reason.
        if (!isPositive && checkTaskForFailure()) {
            addReasonDialog()
        } else {
            sendLocationAndChangeTaskStatus(isPositive, null)
        }
    }


}
