package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Parcelable
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.customview.AddBarcodeView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

// Handles the activity results: it receives custom field, image, document and barcode data,
// updates the current task, and moves on to the next job or leaves the screen. It also adds
// barcodes to the view.
// Members used here but declared elsewhere in the class:
// fun render()
// fun compressAndSaveImageBitmap()
// fun sendImageToServer(path: String, caption: String)
// private fun changeTaskStatus(isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean)
// private fun openNextJob(nextTask: Task)
// fun performBackAction(isPositive: Boolean, reason: String? = null, errorInLocationUpdate: Boolean = false)
// fun resetSliders()
// private fun getCustomFieldChecklist(): CustomFieldCheckList?
// private fun getCustomFieldImageView(): CustomFieldImageView?
// private fun getCustomFieldDocumentView(): CustomFieldDocumentView?
// private fun getCustomFieldBarcode(): CustomFieldTextView?
// private fun getCustomFieldVerifyBarcode(): CustomFieldVerifyBarcodeView?
// private fun dismissSnackbar()
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
		SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
		LocationFetcher.OnLocationChangedListener {

	/**
	 * TAG is lateinit and is read by the first Log.e call in onActivityResult, so it must be
	 * assigned before any result can arrive or that access throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var TAG :String

    /**
     * The task being shown. The reload branch replaces it outright, and the custom field branches
     * patch its custom_field list in place. Several branches dereference it with !!, so they
     * assume it is already set.
     */
    var currentTask: Task? = null
    /**
     * Only the rating branch uses this here: it receives the customer rating and is written back
     * through RealmOperations only when non-null.
     */
    private var lastTask: Task? = null
    /**
     * These three delivery-barcode views change together after a matching scan: the text and icon
     * are hidden and the layout is shown. tvBarcodeRequiredAtDelivery and llScanBarCodeAtDelivery
     * are force-unwrapped, so they must be bound before a scan result comes back.
     */
    private var tvBarcodeRequiredAtDelivery: TextView? = null
    private var llScanBarCodeAtDelivery: LinearLayout? = null
    private var scanBarCodeIVAtDelivery: AppCompatImageView? = null
    /**
     * Container for scanned barcode rows. addBarcode swaps the child at
     * appOtionalFieldBarCodePosition, so that index must point at an existing child.
     */
    private var llBarcode: LinearLayout? = null
    private var appOtionalFieldBarCodePosition: Int = 0
    /**
     * Chooses where a scan that reaches the fallback branch goes: 523 adds a barcode row through
     * addBarcode, and 525 passes the code to the barcode custom field. Any other value drops the
     * scan.
     */
    private var barcodeRequestCode: Int = 0
    /**
     * Reason handed to changeTaskStatus after a matching delivery scan. It is cleared to an empty
     * string once used or verified.
     */
    private var barcodeReason: String? = null
    /**
     * Created on the first gallery result and then reused.
     */
    var imageUtils: ImageUtils? = null

    /**
     * Set just before leaving through performBackAction(false) when the deletion result arrives.
     */
    var taskDeleted: Boolean = false
    /**
     * Refreshed from the reload result, falling back to true when the extra is absent. The
     * snackbar is dismissed only while this is true.
     */
    private var isTaskEditable: Boolean = true

    /**
     * The codes below are dispatched only when resultCode is RESULT_OK. For any other result, only
     * the overlay-permission request code is looked at, and only on API 23 and up. Each branch
     * reads the extras its own launcher put in the intent, and many of them unwrap data with !!.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "onActivityResult")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Compresses the image held by the custom field image view. Nothing happens if the
                // screen has no such view.
                512 -> getCustomFieldImageView()?.compressAndSaveImageBitmap()
                513 -> {
                    val customFieldImageView = getCustomFieldImageView()
                    if (customFieldImageView != null) {
                        // The progress dialog is shown before the work is queued. Here it is
                        // dismissed only on the catch path.
                        ProgressDialog.show(this@TaskDetailsActivity)
                        try {
                            // A no-argument Handler binds to the current thread's looper, which is
                            // the main thread in this callback. The runnable therefore runs after
                            // onActivityResult returns, not inside it.
                            Handler().post(ImageSourceRunnable(this@TaskDetailsActivity, customFieldImageView, data))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ProgressDialog.dismiss()
                            // The message joins two localized strings with " , " between them.
                            Utils.snackBar(
                                this@TaskDetailsActivity,
                                Restring.getString(
                                    this@TaskDetailsActivity,
                                    R.string.could_not_read_from_source_text
                                ) + " , " + Restring.getString(
                                    this@TaskDetailsActivity,
                                    R.string.please_try_again_later
                                ),
                                0
                            )
                        }
                    }
                }
                514 -> {
                    // Unlike the first branch, this calls the activity's own
                    // compressAndSaveImageBitmap, not the custom field view's, and then logs an
                    // analytics event.
                    compressAndSaveImageBitmap()
                    getAppManager().logFirebaseEvent("task_detail_add_image_camera")
                }
                515 -> try {
                    if (imageUtils == null)
                        imageUtils = ImageUtils(this@TaskDetailsActivity)
                    ProgressDialog.show(this@TaskDetailsActivity)
                    Handler().post(GalleryImageRunnable(this@TaskDetailsActivity, data))
                    getAppManager().logFirebaseEvent("task_detail_add_image_gallery")

                } catch (e: Exception) {
                    e.printStackTrace()
                    ProgressDialog.dismiss()
                    Utils.snackBar(
                        this@TaskDetailsActivity,
                        Restring.getString(this@TaskDetailsActivity, R.string.problem_in_fetching_image),
                        0
                    )
                }
                554 -> {
                    // The two-argument parse does not check the request code. Null contents, as on
                    // a cancelled scan, leaves the field untouched. Otherwise the custom field
                    // verify-barcode view checks the code.
                    val result = IntentIntegrator.parseActivityResult(resultCode, data)
                    if (result != null && result.contents != null) {
                        getCustomFieldVerifyBarcode()?.verifyBarCodeAndUpdate(result.contents)
                    }
                }
                555 -> {
                    val result = IntentIntegrator.parseActivityResult(resultCode, data)
                    if (result != null) {
                        if (result.contents != null) {
                            // The stored barcode is compared with the scan trimmed of leading and
                            // trailing characters at or below a space, ignoring case. For example,
                            // a stored "AB12" matches a scanned " ab12\n". A null stored barcode
                            // never matches non-null contents.
                            val barcode: String? = currentTask!!.getBarcode()

                            if (barcode.equals(result.contents.trim { it <= ' ' }, true)) {
                                // On a match the task is marked verified and the views are
                                // switched. The status change then goes ahead with the saved
                                // reason, and the reason is cleared only after it has been passed
                                // on.
                                currentTask!!.barcodeVerified = 1
                                tvBarcodeRequiredAtDelivery!!.visibility = View.GONE
                                if (scanBarCodeIVAtDelivery != null) {
                                    scanBarCodeIVAtDelivery?.visibility = View.GONE
                                }
                                llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
                                changeTaskStatus(true, barcodeReason, false)
                                barcodeReason = ""
                            } else {
                                // On a mismatch, as on a cancelled scan below, the sliders are
                                // reset so the status swipe can be made again.
                                resetSliders()
                                Utils.snackBar(
                                    this@TaskDetailsActivity,
                                    R.string.invalid_barcode
                                )
                            }
                        } else {
                            resetSliders()
                        }
                    }
                }
                556 -> {
                    // This uses the same match rule as the branch above, but it only marks the
                    // task verified and updates the views. It does not change the task status or
                    // touch the sliders, and a cancelled scan is ignored.
                    val result = IntentIntegrator.parseActivityResult(resultCode, data)
                    if (result != null && result.contents != null) {
                        val barcode: String? = currentTask!!.getBarcode()

                        if (barcode.equals(result.contents.trim { it <= ' ' }, true)) {
                            currentTask!!.barcodeVerified = 1
                            tvBarcodeRequiredAtDelivery!!.visibility = View.GONE
                            if (scanBarCodeIVAtDelivery != null) {
                                scanBarCodeIVAtDelivery?.visibility = View.GONE
                            }
                            llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
                            barcodeReason = ""
                        } else {
                            Utils.snackBar(
                                this@TaskDetailsActivity,
                                R.string.invalid_barcode
                            )
                        }
                    }
                }

                531 -> {
                    // data is required here. The task is refetched by the returned job id and
                    // replaces currentTask. render() comes last so the screen reflects both the
                    // new task and the editable flag.
                    isTaskEditable = data!!.getBooleanExtra("is_task_editable", true)
                    currentTask = getAppManager().getCurrentTask(this@TaskDetailsActivity, data.getStringExtra("job_id"))
                    if (isTaskEditable) {
                        dismissSnackbar()
                    }
                    render()
                }
                521 -> {
                    // The field is read from a Parcelable extra keyed by the CustomField class
                    // name. The cast throws if the extra is missing.
                    val customField = data!!.getParcelableExtra<Parcelable>(CustomField::class.java.name) as CustomField
                    if (currentTask != null) {
                        Log.e(TAG, "CustomField Received: $customField")
                        // The first field with the same label is replaced, and only when the
                        // incoming field already has a listener. The existing field's listener is
                        // moved onto the new object before reflect is called, so the bound view is
                        // updated. The break means only the first of several duplicate labels is
                        // changed.
                        val fields = currentTask!!.fields.custom_field
                        for (i in fields.indices) {
                            val field = fields[i]
                            if (customField.getListener() != null && customField.label == field.label) {
                                customField.setListener(field.listener)
                                customField.listener.reflect(customField)
                                fields[i] = customField
                                Log.e(TAG, "CustomField Changed")
                                break
                            }
                        }
                    }
                    // The checklist view is updated and the task is stored back in the app manager
                    // even when no label matched.
                    getCustomFieldChecklist()?.updateCustomField(customField)
                    getAppManager().setCurrentTask(currentTask)
                }
                517 -> {

                    val customField = data!!.getParcelableExtra<Parcelable>(CustomField::class.java.name) as CustomField
                    Log.e(TAG, "CustomField Received: $customField")
                    // Unlike the branch above, this assumes currentTask is set and has no listener
                    // precondition. An exception from setListener or reflect is caught and leaves
                    // fields[i] unreplaced, and the break still ends the search.
                    val fields = currentTask!!.fields.custom_field
                    for (i in fields.indices) {
                        val field = fields[i]
                        if (customField.label == field.label) {
                            try {
                                customField.setListener(field.listener)
                                customField.listener.reflect(customField)
                                fields[i] = customField
                                Log.e(TAG, "CustomField Changed")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            break
                        }
                    }
                    getCustomFieldChecklist()?.updateCustomField(customField)
                    getAppManager().setCurrentTask(currentTask)
                }
                538 -> {
                    // Both extras are required here. The image path and caption are passed
                    // straight to sendImageToServer.
                    val image = data!!.getStringExtra("image")!!
                    val caption = data.getStringExtra("captions")!!
                    sendImageToServer(image, caption)
                }
                541 -> {
                    val customFieldImageView = getCustomFieldImageView()
                    if (customFieldImageView != null) {
                        // The image path may be null here, while the caption is force-unwrapped.
                        val image = data!!.getStringExtra("image")
                        val caption = data.getStringExtra("captions")!!
                        customFieldImageView.updateAndSaveCustomField(image, caption)
                    }
                }
                546 -> {
                    // The picked URI is resolved to a file path in doInBackground. The progress
                    // dialog spans the resolution, being shown in onPreExecute and dismissed in
                    // onPostExecute.
                    val uri = data!!.data
                    object : AsyncTask<Uri, Int, String>() {
                        override fun onPreExecute() {
                            ProgressDialog.show(this@TaskDetailsActivity)
                        }

                        override fun doInBackground(vararg uri: Uri): String {
                            val filePath: String = DocumentUtils.getFilePath(this@TaskDetailsActivity, uri[0])
                            return filePath
                        }

                        override fun onProgressUpdate(vararg values: Int?) {
                            super.onProgressUpdate(*values)
                        }

                        override fun onPostExecute(path: String?) {
                            ProgressDialog.dismiss()
                            // A path is accepted only when it is non-empty, has a known MIME type
                            // and that type is on the list: PDF, CSV under two names, Word,
                            // PowerPoint and Excel in both legacy and OOXML forms, or plain text.
                            // For example, a path typed image/png gets the dialog with
                            // UnsupportedTypeListener. An empty path or unknown type gets the
                            // dialog with UnsupportedFileListener.
                            if (!Utils.isEmpty(path) && Utils.getMimeType(path) != null) {
                                if (Utils.getMimeType(path) != "application/pdf" && Utils.getMimeType(
                                        path
                                    ) != "text/csv" && Utils.getMimeType(path) != "text/comma-separated-values" &&
                                    Utils.getMimeType(path) != "application/msword" && Utils.getMimeType(
                                        path
                                    ) != "application/vnd.openxmlformats-officedocument.wordprocessingml.document" &&
                                    Utils.getMimeType(path) != "application/vnd.ms-powerpoint" && Utils.getMimeType(
                                        path
                                    ) != "application/vnd.openxmlformats-officedocument.presentationml.presentation" &&
                                    Utils.getMimeType(path) != "application/vnd.ms-excel" && Utils.getMimeType(
                                        path
                                    ) != "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" &&
                                    Utils.getMimeType(path) != "text/plain"
                                ) {
                                    AlertDialog.Builder(this@TaskDetailsActivity)
                                        .message(
                                            Restring.getString(
                                                this@TaskDetailsActivity,
                                                R.string.unsupported_documented_added
                                            )
                                        )
                                        .button(R.string.ok_text)
                                        .listener(UnsupportedTypeListener())
                                        .build().show()
                                } else {
                                    // The caption is read from the original result intent, which
                                    // the anonymous task captures.
                                    getCustomFieldDocumentView()?.uploadCustomFieldDocument(
                                        path!!,
                                        data.getStringExtra("captions")
                                    )
                                }
                            } else {
                                AlertDialog.Builder(this@TaskDetailsActivity)
                                    .message(
                                        Restring.getString(
                                            this@TaskDetailsActivity,
                                            R.string.unsupported_documented_added
                                        )
                                    )
                                    .button(R.string.ok_text)
                                    .listener(UnsupportedFileListener())
                                    .build().show()
                            }
                        }
                    }.execute(uri)
                }
                551 -> {
                    taskDeleted = true
                    performBackAction(false)
                }
                533 -> {
                    // The next job opens only when the result has extras and currentTask is known,
                    // and currentTask itself is what gets passed to openNextJob. Every other case
                    // leaves the screen.
                    if (data!!.extras != null) {
                        if (currentTask != null) {
                            openNextJob(currentTask!!)
                        } else {
                            performBackAction(false)
                        }
                    } else {
                        performBackAction(false)
                    }
                }
                535 -> {
                    val bundle = data!!.extras
                    if (bundle != null) {
                        // If the bundle is null, nothing happens. Missing keys read as false and
                        // 0f, so a bundle without a rating stores 0 on lastTask, and a missing
                        // flag always leads back out.
                        val canOpenNextTask = bundle.getBoolean("is_next_task_available")
                        if (lastTask != null) {
                            lastTask!!.customerRating = bundle.getFloat("customer_rating")
                            RealmOperations.updateTaskIfExist(this, lastTask)
                        }
                        if (currentTask != null && canOpenNextTask) {
                            openNextJob(currentTask!!)
                        } else {
                            performBackAction(false)
                        }
                    }
                }
                else -> {
                    // This three-argument parse returns null unless the request code is the
                    // integrator's own. barcodeRequestCode then decides where the scanned text
                    // goes.
                    val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                    if (result != null && result.contents != null) {
                        when (barcodeRequestCode) {
                            523 -> {
                                val barcode = result.contents
                                addBarcode(barcode)
                            }
                            525 -> {
                                getCustomFieldBarcode()?.addBarcode(result.contents)
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 527 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this)
        }
    }

    /**
     * Removes the child at the stored position and inserts the rendered row at the same index, so
     * the row is replaced rather than added. It throws if llBarcode is null or the index is out of
     * range. addNote receives a fresh AddBarcodeItem, not the one that was rendered.
     */
    private fun addBarcode(barcode: String) {
        llBarcode!!.removeViewAt(appOtionalFieldBarCodePosition)
        val addBarcodeView = AddBarcodeView(this@TaskDetailsActivity)
        val barcodeView = addBarcodeView.render(AddBarcodeItem(barcode))
        llBarcode!!.addView(barcodeView, appOtionalFieldBarCodePosition)
        addBarcodeView.addNote(AddBarcodeItem(barcode))
    }

    /**
     * Detaches the given row from llBarcode. A view that is not a child is ignored.
     */
    fun removeBarcode(view: View) {
        llBarcode!!.removeView(view)
    }

    /**
     * Logs an analytics event and starts a ZXing scan with orientation unlocked. No request code
     * is given, so the result uses the integrator's default and is handled by the fallback branch
     * of onActivityResult according to barcodeRequestCode.
     */
    fun openScanner() {
        getAppManager().logFirebaseEvent("barcode_add_scan")
        val integrator = IntentIntegrator(this@TaskDetailsActivity)
        integrator.setOrientationLocked(false)
        integrator.initiateScan()
    }

}
