/*
 * Captures a signature drawn on a pad, saves it as a PNG in app storage, and either uploads it and
 * reports it to the server or stores it locally for later sync. verifyAndSendUserSignature drives
 * the flow: it writes the file, then calls sendUserSignature when the signature has no server id
 * yet, or updateUserSignature when it does. Each of those either caches the change through
 * RealmOperations, or uploads the file with AppManager.updateImage and then posts the returned URL
 * as a multipart request. The fields currentTask, acknowledgementImage and signatureInsertedId
 * carry state between these steps, so the file must be saved before any send or cache step reads
 * it. The activity also forwards barcode and image callbacks from custom field views.
 */
package com.obvalin.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Callback
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Serves as the listener for map readiness, clicks, the signature pad, seek bar and media
 * completion, notification dialogs, custom field views, popup menus and location updates.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, TaskNotificationDialog.Listener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {
    /**
     * The task on screen. Its job id names signature files and is sent with every request, and
     * many methods dereference it with !!, so it must be set before the signature flow runs.
     */
    var currentTask: Task? = null
    private var rlUploadSignature: RelativeLayout? = null
    private var rlSaveReset: RelativeLayout? = null
    private var tvBackSignature: TextView? = null
    private var imgSignature: ImageView? = null
    /**
     * Must be initialised before clearSignaturePad or getBlackSignatureBitmap runs, or accessing
     * it throws.
     */
    private lateinit var spSignaturePad: SignaturePad
    private val TAG = TaskDetailsActivity::class.java.simpleName
    private var rlSignatureProgress: RelativeLayout? = null
    private var rlSignatureImage: RelativeLayout? = null
    /**
     * The latest signature file. saveUserSignature sets it for new signatures, and showSignature
     * sets it for existing local files. The upload, cache and history steps all read its path.
     */
    private var acknowledgementImage: File? = null
    /**
     * An empty value means no server record exists, so the add path is taken.
     * cacheSignatureOptionalField sets it to an empty string for offline-added entries.
     */
    private var signatureInsertedId: String? = null
    private var signatureBitmap: Bitmap? = null
    /**
     * Manual barcode entry in scanBarcodePopup only happens when this equals 525.
     */
    private var barcodeRequestCode: Int = 0
    private var customFieldViewPosition: CustomField? = null
    private var llBarcode: LinearLayout? = null
    /**
     * Holds the index of the tapped barcode view inside llBarcode. It is -1 if that view is not a
     * direct child.
     */
    private var appOtionalFieldBarCodePosition: Int = 0

    override fun setBarcodeRequestCode(barcodeRequestCode: Int) {
        this.barcodeRequestCode = barcodeRequestCode
    }

    override fun setBarcodeView(view: View) {
        // llBarcode must be non-null here, or !! throws.
        this.appOtionalFieldBarCodePosition = llBarcode!!.indexOfChild(view)
    }


    /**
     * Called on the first stroke. It hides the back label and reveals the save/reset and upload
     * controls.
     */
    override fun onStartSigning() {
        tvBackSignature!!.visibility = View.GONE
        rlSaveReset!!.visibility = View.VISIBLE
        rlUploadSignature!!.visibility = View.VISIBLE
    }

    /**
     * Empties the pad and re-enables it, then restores the back label. Any failure is reported in
     * a snackbar anchored to rlSaveReset.
     */
    private fun clearSignaturePad() {
        try {
            getAppManager().logFirebaseEvent("signature_reset")
            spSignaturePad.clear()
            spSignaturePad.isEnabled = true
            rlSaveReset!!.visibility = View.GONE
            tvBackSignature!!.visibility = View.VISIBLE
        } catch (e: Throwable) {
            e.printStackTrace()
            Utils.snackBar(this, Restring.getString(this, R.string.an_error_occured_while_clearing_signature), rlSaveReset, 2)
        }
    }

    /**
     * Continues when the device is online or the task uses caching. Offline without caching, it
     * only shows a message.
     */
    private fun verifyAndSendUserSignature() {
        if (!NetworkUtils.isDeviceOnline(this) && !getAppManager().isCachingRequiredForTask(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text))
        } else {
            getAppManager().logFirebaseEvent("signature_done")
            // Write failures (IO or out of memory) are printed, and the steps below still run.
            try {
                saveUserSignature()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            rlSignatureProgress!!.visibility = View.VISIBLE
            rlSignatureImage!!.visibility = View.VISIBLE
            // An id that Utils.isEmpty treats as empty means the signature is new and gets added.
            // Otherwise the existing record is updated.
            if (Utils.isEmpty(signatureInsertedId))
                sendUserSignature()
            else
                updateUserSignature()
        }
    }

    /**
     * With caching, the history and Realm are updated right away. Otherwise the pad is hidden and
     * the image is made unclickable, a pending hit is registered, the file is uploaded, and the
     * URL is posted. On upload error, the hit is released, and the code either falls back to
     * caching or hides the image again.
     */
    private fun updateUserSignature() {
        if (getAppManager().isCachingRequiredForTask(this)) {
            updateSignature("" + signatureInsertedId)
            RealmOperations.updateRealmDatabase(this, currentTask)
            RealmOperations.updateSignature(this, "signature_image_updated", currentTask!!.getJob_id(), acknowledgementImage!!.absolutePath, signatureInsertedId)
        } else {
            hideSignatureView()
            rlSignatureImage!!.isClickable = false
            val uniqueId = Utils.getUniqueId()
            // The same uniqueId links this increaseHitCount to decreaseHitCount, either on error
            // or inside the response callback.
            increaseHitCount(getString(R.string.update_signature) + "(" + getString(R.string.in_progress) + ")", uniqueId, 1)
            AppManager.getInstance().updateImage(this, acknowledgementImage!!.path, "acknowledgement_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiUpdateSignatureOptionalField(url, uniqueId)
                }

                override fun onError(error: String) {
                    decreaseHitCount(uniqueId)
                    if (getAppManager().isCachingRequiredForTask(this@TaskDetailsActivity)) {
                        cacheUpdateSignatureOptionalField()
                    } else {
                        rlSignatureImage!!.isEnabled = true
                        rlSignatureImage!!.isClickable = true
                        rlSignatureImage!!.visibility = View.GONE
                    }
                }
            })
        }

    }

    /**
     * Reports "signature_image_updated" for the existing signatureInsertedId, together with the
     * uploaded URL and the current latitude and longitude. ApiUpdateSignatureOptionalFieldCallback
     * handles the reply using uniqueId.
     */
    private fun apiUpdateSignatureOptionalField(filePath: String, uniqueId: String) {
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_updated").add("text", "")
                .add("job_id", currentTask!!.getJob_id()).add("id", signatureInsertedId)
                .add("image", filePath)
                .add("lat", LocationUtils.getLATITUDE(this@TaskDetailsActivity))
                .add("lng", LocationUtils.getLONGITUDE(this@TaskDetailsActivity))
                .build()
        RestClient.getApiInterface(this@TaskDetailsActivity)
                .updateTaskDetail(params.map)
                .enqueue(ApiUpdateSignatureOptionalFieldCallback(this@TaskDetailsActivity, uniqueId, this@TaskDetailsActivity, false, true))
    }

    /**
     * Same work as the caching branch of updateUserSignature. It is internal so response callbacks
     * can fall back to it.
     */
    internal fun cacheUpdateSignatureOptionalField() {
        updateSignature("" + signatureInsertedId)
        RealmOperations.updateRealmDatabase(this, currentTask)
        RealmOperations.updateSignature(this, "signature_image_updated", currentTask!!.getJob_id(), acknowledgementImage!!.absolutePath, signatureInsertedId)
    }

    /**
     * Caches directly when caching is required. Otherwise it uploads the file and, on success,
     * posts it as a new signature. On upload error, it releases the hit and either caches or hides
     * the progress and shows the error.
     */
    private fun sendUserSignature() {
        if (getAppManager().isCachingRequiredForTask(this)) {
            cacheSignatureOptionalField()
        } else {
            rlSignatureImage!!.isClickable = false
            hideSignatureView()
            val uniqueId = Utils.getUniqueId()
            increaseHitCount(getString(R.string.add_signature) + " (" + getString(R.string.in_progress) + ")", uniqueId, 1)
            AppManager.getInstance().updateImage(this, acknowledgementImage!!.absolutePath, "acknowledgement_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiSignatureOptionalField(url, uniqueId)
                }

                override fun onError(error: String) {
                    decreaseHitCount(uniqueId)
                    if (getAppManager().isCachingRequiredForTask(this@TaskDetailsActivity)) {
                        cacheSignatureOptionalField()
                    } else {
                        rlSignatureProgress!!.visibility = View.GONE
                        Utils.snackBar(this@TaskDetailsActivity, error)
                    }
                }
            })
        }
    }

    /**
     * Sends "signature_image_added" without an id, because this creates a new record. Unlike the
     * update request, it also includes a null app_id.
     */
    private fun apiSignatureOptionalField(filePath: String, uniqueId: String) {
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_added")
                .add("job_id", currentTask!!.getJob_id()).add("text", "")
                .add("image", filePath)
                .add("app_id", null)
                .add("lat", LocationUtils.getLATITUDE(this@TaskDetailsActivity))
                .add("lng", LocationUtils.getLONGITUDE(this@TaskDetailsActivity))
                .build()
        RestClient.getApiInterface(this@TaskDetailsActivity)
                .addTaskDetails(params.map)
                .enqueue(ApiSignatureOptionalFieldCallback(this@TaskDetailsActivity, uniqueId, this@TaskDetailsActivity, false, true))
    }


    /**
     * Appends an added-type history entry whose description is the local file path, then replaces
     * the pad with the image preview. insertedId is the server id, or empty when cached.
     */
    internal fun addSignature(insertedId: String) {
        val taskHistory = TaskHistory()
        taskHistory.setId(insertedId)
        taskHistory.setType("signature_image_added")
        taskHistory.setDescription(acknowledgementImage!!.absolutePath)
        currentTask!!.getTask_history().add(taskHistory)
        hideSignatureView()
        showSignature(acknowledgementImage!!.absolutePath)
    }

    /**
     * The empty id marks an entry that was added locally but not yet sent. It is stored in Realm
     * with an empty id as well.
     */
    internal fun cacheSignatureOptionalField() {
        signatureInsertedId = ""
        addSignature("" + signatureInsertedId)
        rlSignatureProgress!!.visibility = View.GONE
        rlSignatureImage!!.isClickable = true
        // Saves the task, including the new history entry, before the signature operation is
        // recorded for sync.
        RealmOperations.updateRealmDatabase(this, currentTask)
        RealmOperations.updateSignature(this, "signature_image_added", currentTask!!.getJob_id(), acknowledgementImage!!.absolutePath, "")
    }

    /**
     * Like addSignature but for updates. It also hides the progress overlay and makes the preview
     * clickable again.
     */
    internal fun updateSignature(insertedId: String) {
        val taskHistory = TaskHistory()
        taskHistory.setId(insertedId)
        taskHistory.setType("signature_image_updated")
        taskHistory.setDescription(acknowledgementImage!!.absolutePath)
        currentTask!!.getTask_history().add(taskHistory)
        hideSignatureView()
        showSignature(acknowledgementImage!!.absolutePath)
        rlSignatureProgress!!.visibility = View.GONE
        rlSignatureImage!!.isClickable = true
    }

    /**
     * The file name joins the job id and the current millis. For example, job 42 at millis 1234
     * gives "task_signature_42_1234.png" in filesDir. acknowledgementImage is assigned before the
     * bitmap is built.
     */
    @Throws(IOException::class)
    private fun saveUserSignature() {
        val directory = filesDir
        acknowledgementImage = File(directory,
                "task_signature_" + currentTask!!.getJob_id() + "_" + System.currentTimeMillis() + ".png")
        val signatureBitmap = getBlackSignatureBitmap()
        if (signatureBitmap == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.unable_to_capture_signature), 0)
            return
        }
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        signatureBitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream)
        val fos = FileOutputStream(acknowledgementImage!!)
        fos.write(outputStream.toByteArray())
        fos.flush()
        fos.close()
    }

    /**
     * Flattens the transparent strokes onto a solid colour, so the saved PNG has no transparent
     * areas. The new ARGB_8888 bitmap matches the pad bitmap's size.
     */
    private fun getBlackSignatureBitmap(): Bitmap {
        val transparentSignatureBitmap = spSignaturePad.transparentSignatureBitmap
        val blackSignatureBitmap = Bitmap.createBitmap(transparentSignatureBitmap.width,
                transparentSignatureBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(blackSignatureBitmap)
        // The background must be painted first. Drawing it after the strokes would cover them.
        canvas.drawColor(ContextCompat.getColor(this, R.color.color_signature_bg))
        canvas.drawBitmap(transparentSignatureBitmap, 0f, 0f, null)
        return blackSignatureBitmap
    }

    private fun showSignature(loadImage: String?) {
        Log.e(TAG, "loadImage: $loadImage")
        if (loadImage == null) return

        // To avoid clicking on images before loading completes
        rlSignatureImage!!.isClickable = false
        rlSignatureImage!!.visibility = View.VISIBLE
        if (loadImage.startsWith("http://") || loadImage.startsWith("https://")) {
            PicassoUtils.loadImage(loadImage, imgSignature, ShowSignatureCallback(this, loadImage))
        } else {
            Log.e("Local Image", loadImage)
            val imageFile = File(loadImage)
            if (imageFile.exists()) {
                acknowledgementImage = imageFile
                PicassoUtils.loadImage(loadImage, imgSignature, object : Callback {
                    override fun onSuccess() {
                        // Clicks are re-enabled only after a successful load, and only for an
                        // editable task.
                        rlSignatureImage!!.isClickable = currentTask != null && currentTask!!.isEditable()
                    }

                    override fun onError(e: Exception) {

                    }
                })
                // Decodes the file separately as ARGB_8888. Decode errors and out-of-memory are
                // caught, so signatureBitmap may stay at its previous value.
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                try {
                    signatureBitmap = BitmapFactory.decodeFile(loadImage, options)
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.fillInStackTrace()
                }
            }
        }
    }


    /**
     * Remembers which custom field asked for a barcode, so a later result can be applied to it.
     */
    override fun setCustomFieldPosition(customFieldViewPosition: CustomField) {
        this.customFieldViewPosition = customFieldViewPosition
    }

    /**
     * Offers scanning or manual entry. Scanning starts a ZXing scan, whose result returns to this
     * activity as an activity result.
     */
    override fun scanBarcodePopup(message: String) {
        getAppManager().logFirebaseEvent("barcode_add")
        OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.scan).negativeButton(R.string.manually)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, dialogData: Bundle?) {
                        getAppManager().logFirebaseEvent("barcode_add_scan")
                        val integrator = IntentIntegrator(this@TaskDetailsActivity)
                        // Unlocking orientation lets the scanner screen rotate with the device.
                        integrator.setOrientationLocked(false)
                        integrator.initiateScan()
                    }

                    override fun performNegativeAction(purpose: Int, dialogData: Bundle?) {
                        getAppManager().logFirebaseEvent("barcode_add_manual")
                        if (barcodeRequestCode == 525) {
                            Utils.showSoftKeyboard(this@TaskDetailsActivity)
                            // When no barcode field view is set, the safe call skips manual entry.
                            val customFieldTextView1 = customFieldBarcode
                            customFieldTextView1?.addBarcodeManually()
                        }
                    }
                })
                .build().show()
    }


    /**
     * Forwards removal of the image at position to the image field view, if one is set.
     */
    override fun deleteCustomFieldImage(position: Int) {
        customFieldImageView?.deleteImage(position)
    }

}
