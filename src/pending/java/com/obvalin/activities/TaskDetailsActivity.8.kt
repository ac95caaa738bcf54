/*
 * Runs the task details screen: a map, a bottom sheet, a signature pad, and lists of notes,
 * barcodes and attached images for `currentTask`. Notes and barcodes are added one at a time, and
 * the entry at the top must be filled and locked before another can be added. Permission results
 * are routed by request code to location, camera, gallery, compression or export actions. An image
 * goes through `sendImageToServer`, which adds an `AddImageItem` and a task history entry. It then
 * either caches both in Realm through `cacheImageAppOptionalField`, or uploads the file and
 * reports it through `apiImageAppOptionField`. The async callbacks share `addImageItems` and
 * `currentTask.task_history` and find their entries by positions captured when the image was
 * added.
 */
package com.obvalin.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvalin.R
import com.obvalin.adapter.AddedImagesAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.AddBarcodeView
import com.obvalin.customview.AddNotesView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddImageItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.BaseModel
import com.obvalin.model.Task
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolve
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.ArrayList

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener
        , TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    private var llNotes: LinearLayout? = null
    private var llBarcode: LinearLayout? = null
    // Kept so that `showAlert` can dismiss the previous alert before building a new one, which
    // leaves at most one of these alerts on screen.
    private var alertdialog: AlertDialog? = null


    private fun showAlert(message: String?) {
        alertdialog?.dismiss()
        alertdialog = AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(object : AlertDialog.Listener {
                    // The listener does nothing, so tapping OK only dismisses the alert.
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {}
                })
                .build()
        alertdialog!!.show()
    }

    /**
     * toggle negative action button and overlay visibility
     */
    private fun manageNegativeActionUI() {
        // The overlay's visibility decides the new state of both views, so the button and the
        // overlay stay in step as long as nothing else changes one of them alone.
        val isShowing = vOverlay!!.visibility == View.VISIBLE
        btnNegativeAction!!.visibility = if (isShowing) View.GONE else View.VISIBLE
        vOverlay!!.visibility = if (isShowing) View.GONE else View.VISIBLE
    }


    /**
     * hide signature view
     */
    private fun hideSignatureView() {
        // Reverses the layout changes of `openSignaturePad`: the map comes back, the sheet expands
        // and its peek height returns to 170dp.
        layoutMap!!.visibility = View.VISIBLE
        vSignatureView!!.visibility = View.GONE
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 170f)
    }

    /**
     * method to open signature pad
     */
    private fun openSignaturePad() {
        // Hides the action controls and the map and collapses the sheet to a 30dp peek so the pad
        // gets the screen; the keyboard is hidden so it does not cover the pad.
        rlPositiveAction!!.visibility = View.GONE
        layoutSlider!!.visibility = View.GONE
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        vSignatureView!!.visibility = View.VISIBLE
        layoutMap!!.visibility = View.GONE
        mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 30f)
        Utils.hideSoftKeyboard(this)

        Log.i("signatureBitmap", "==$signatureBitmap")

        // A stored signature is shown read-only because the pad is disabled. Before completion the
        // save/reset row is offered; after completion only the back text is shown. With no bitmap,
        // the pad is cleared for a fresh signature.
        if (signatureBitmap != null) {
            spSignaturePad.setSignatureBitmap(signatureBitmap)
            spSignaturePad.isEnabled = false
            if (!currentTask!!.isCompleted) {
                rlSaveReset!!.visibility = View.VISIBLE
                tvBackSignature!!.visibility = View.GONE
                rlUploadSignature!!.visibility = View.GONE
            } else {
                rlSaveReset!!.visibility = View.GONE
                tvBackSignature!!.visibility = View.VISIBLE
                rlUploadSignature!!.visibility = View.GONE
            }
        } else {
            clearSignaturePad()
        }
    }


    private fun addNote(item: AddNoteItem) {
        // The view is rendered before validation and is simply dropped if the check below returns
        // early.
        val view = AddNotesView(this).render(item)
        if (llNotes!!.childCount > 0) {
            // `findViewById` returns the first matching field in the hierarchy. A blank note is
            // inserted at index 0, so this is normally the one still being edited. The field must
            // be non-empty and disabled, meaning it is saved, before another note is allowed.
            val etNote = llNotes!!.findViewById<EditText>(R.id.etCustomFieldValue)
            val enteredNote = etNote.text.toString()
            if (enteredNote.isEmpty() || etNote.isEnabled) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_note_value),
                        window.decorView.findViewById(android.R.id.content), 2)
                Utils.hideSoftKeyboard(this)
                return
            }
        }

        // An empty item, a new blank editor, goes to the top; items that already have text are
        // appended. Loading saved notes therefore keeps their order, while each "add" puts its
        // editor first.
        if (item.note.isEmpty()) {
            llNotes!!.addView(view, 0)
        } else {
            llNotes!!.addView(view)
        }
    }

    private fun addBarcode(item: AddBarcodeItem, isFocus: Boolean) {
        val view = AddBarcodeView(this).render(item)
        if (llBarcode!!.childCount > 0) {
            // Only the child at index 0 is checked, because that is where a new blank barcode
            // entry is placed.
            val etBarcode = llBarcode!!.getChildAt(0).findViewById<EditText>(R.id.etCustomFieldValue)
            val enteredBarcode = etBarcode.text.toString()

            if (enteredBarcode.isEmpty() || etBarcode.isEnabled) {
                Utils.snackBar(this, Restring.getString(this,R.string.please_enter_barcode_value),
                        window.decorView.findViewById(android.R.id.content), 2)
                Utils.hideSoftKeyboard(this)
                return
            }
        }

        if (item.note.isEmpty()) {
            llBarcode!!.addView(view, 0)
        } else {
            llBarcode!!.addView(view)
        }

        // With `isFocus` set, the keyboard opens on the new row so the user can type the barcode
        // at once.
        if (isFocus) {
            Utils.showSoftKeyboard(this, view)
        }
    }


    // Public so that a note view can ask the activity to remove itself from the list.
    fun removeNotes(addNotesView: View?) {
        llNotes!!.removeView(addNotesView)
    }


    private fun selectImage() {
        // `ImageUtils` is created lazily here and in the other image paths, so whichever path runs
        // first creates it.
        if (imageUtils == null) {
            imageUtils = ImageUtils(this)
        }
        imageUtils!!.pickImage(514, 515, 0)
    }

    val TAG: String = TaskDetailsActivity::class.java.simpleName

    // Stops a second settings dialog from stacking on the first while one is up; either dialog
    // button clears it.
    private var isPermissionDialogShowing = false

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult$requestCode")

        // A result with no permissions, as from an interrupted request, is ignored.
        if (permissions.isEmpty())
            return

        // Starts as granted, so an empty `grantResults` with non-empty permissions falls through
        // to the granted branch.
        var granted = true

        if (grantResults.isNotEmpty()) {
            for (e in grantResults) {
                if (e != PackageManager.PERMISSION_GRANTED) {
                    granted = false
                    break
                }
            }
        }

        if (!granted) {
            // check if any permission is set to never ask again
            var isSetToNeverAskAgain = false

            // Sorts each permission into three cases. If a rationale can be shown, it was denied
            // but can be asked again. If it is granted, it is fine. Anything else is treated as
            // set to never ask again.
            for (perm in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    Log.e("denied", perm)
                } else if (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("allowed", perm)
                } else {
                    Log.e("set to never ask again", perm)
                    isSetToNeverAskAgain = true
                }
            }

            // Only the never-ask-again case shows the dialog that points to the app's settings
            // page; an ordinary denial ends here with nothing shown.
            if (isSetToNeverAskAgain && !isPermissionDialogShowing) {
                android.app.AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings") { dialog, which ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            // `FLAG_ACTIVITY_NEW_TASK` opens the system settings screen in its own
                            // task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        }
                        .setNegativeButton("Cancel") { dialog, which -> isPermissionDialogShowing = false }
                        .setCancelable(false)
                        .create()
                        .show()

                isPermissionDialogShowing = true
            }
        } else {
            if (imageUtils == null) {
                imageUtils = ImageUtils(this)
            }
            // Each request code maps to the action that asked for the permission; codes not listed
            // do nothing.
            when (requestCode) {
                1 -> startLocationFetcher()
                2 -> imageUtils!!.startCamera()
                3, 5 -> compressAndSaveImageBitmap()
                4 -> imageUtils!!.openGallery()
                10 -> apiExportJob()
            }
        }
    }


    internal fun compressAndSaveImageBitmap() {
        try {
            if (imageUtils == null)
                imageUtils = ImageUtils(this)
            ProgressDialog.show(this)

            // The progress dialog is shown first, and the work is posted to the handler rather
            // than run inline, so the dialog gets a chance to draw before compression runs on this
            // thread.
            Handler().post {
                val imagePath = imageUtils!!.compressAndSaveImageBitmap()
                ProgressDialog.dismiss()
                // A freshly compressed image goes up with an empty caption.
                sendImageToServer(imagePath, "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ProgressDialog.dismiss()
            Utils.snackBar(this, Restring.getString(this,R.string.could_not_read_from_source_text),
                    window.decorView.findViewById(android.R.id.content), 2)
        }

    }

    override fun openAddCaptionsActivity(image: String, requestCode: Int) {
        val args = Bundle()
        args.putString("image", image)
        // The caption screen learns from the task's "images_caption" optional field whether a
        // caption is required; `requestCode` is handed back with its result.
        args.putBoolean("required", currentTask!!.getAppOptionalField("images_caption")!!.isMandatory)
        val intent = Intent(this, EditImageActivity::class.java)
        intent.putExtras(args)
        startActivityForResult(intent, requestCode)
    }

    // Every assignment, including null, calls `render()`, so replacing the task always refreshes
    // the screen.
    override var currentTask: Task? = null
        set(value) {
            field = value
            render()
        }
    internal var imageUtils: ImageUtils? = null

    internal var addImagesAdapter: AddedImagesAdapter? = null
    // Set once any image is uploaded or cached, to signal that related task data changed.
    internal var reloadRelatedTask: Boolean = false
    var addImageItems: ArrayList<AddImageItem> = ArrayList()

    internal var signatureBitmap: Bitmap? = null

    internal fun sendImageToServer(path: String?, caption: String?) {
        addImageItems.add(AddImageItem())
        // The positions are captured now and used later by async callbacks. For example, with 2
        // images and 5 history entries, the new image is at index 2 and its history entry at index
        // 5. Neither list should be reordered or shrunk while an upload is in flight.
        val imagePosition = addImageItems.size - 1
        addImageItems[imagePosition].setImage(path)
        addImageItems[imagePosition].setCaptions(caption)

        currentTask!!.task_history!!.add(addImageItems[imagePosition].toTaskHistory())
        val historyPosition = currentTask!!.task_history!!.size - 1
        // The item shows the uploading state until a callback marks it uploaded or removes it.
        addImageItems[imagePosition].setEvent(Constants.ActionEvent.UPLOADING)
        // When caching is required, the image is stored locally at once and no upload is
        // attempted.
        if (AppManager.getInstance().isCachingRequiredForTask(this)) {
            cacheImageAppOptionalField(imagePosition, historyPosition, path, caption)
        } else {
            AppManager.getInstance().updateImage(this, path,
                    "acknowledgement_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiImageAppOptionField(imagePosition, historyPosition, url, caption)
                }

                override fun onError(error: String) {
                    // Caching is checked again on error, so a failed upload can still be cached
                    // instead of lost.
                    if (AppManager.getInstance().isCachingRequiredForTask(this@TaskDetailsActivity)) {
                        cacheImageAppOptionalField(imagePosition, historyPosition, path, caption)
                    } else {
                        Utils.snackBar(this@TaskDetailsActivity,
                                Utils.assign(error, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_upload_image)),
                                window.decorView.findViewById(android.R.id.content), 2)
                        // Rollback removes the image item and its history entry. The bounds checks
                        // make a stale position a no-op instead of a crash.
                        if (Utils.hasData(addImageItems) && imagePosition < addImageItems.size)
                            addImageItems.removeAt(imagePosition)

                        addImagesAdapter?.notifyDataSetChanged()
                        itemAdded("image_deleted")
                        if (currentTask != null && Utils.hasData(currentTask!!.task_history) &&
                                historyPosition < currentTask!!.task_history!!.size)
                            currentTask!!.task_history!!.removeAt(historyPosition)
                    }
                }
            })
        }
    }


    // Reports the uploaded file's URL to the API as an "image_added" event, with the caption sent
    // as `extra_fields` and the device's last latitude and longitude.
    private fun apiImageAppOptionField(imagePosition: Int, historyPosition: Int, path: String?, caption: String?) {
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "image_added")
                .add("job_id", currentTask!!.job_id)
                .add("extra_fields", caption)
                .add("image", path)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build()

        RestClient.getApiInterface(this).addTaskDetails(params.map)
                .enqueue(object : ResponseResolve<BaseModel>(this@TaskDetailsActivity, false, true) {
                    // On success, the item is marked uploaded, the list redraws and
                    // `reloadRelatedTask` is set.
                    override fun success(baseModel: BaseModel) {
                        addImageItems[imagePosition].setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED)
                        addImagesAdapter?.notifyDataSetChanged()
                        itemAdded("image_added")
                        reloadRelatedTask = true
                    }

                    override fun failure(error: APIError) {
                        // On failure, the image is cached when caching is required; otherwise the
                        // image item is removed and the list updated.
                        if (AppManager.getInstance().isCachingRequiredForTask(this@TaskDetailsActivity)) {
                            cacheImageAppOptionalField(imagePosition, historyPosition, path, caption)
                        } else {
                            if (imagePosition < addImageItems.size)
                                addImageItems.removeAt(imagePosition)
                            addImagesAdapter?.notifyDataSetChanged()
                            itemAdded("image_deleted")
                        }
                    }
                })
    }

    internal fun cacheImageAppOptionalField(imagePosition: Int, historyPosition: Int, path: String?, caption: String?) {
        // The item gets an id from the current time in milliseconds, and its history entry at
        // `historyPosition` is rebuilt so it carries that id.
        addImageItems[imagePosition].setId("" + System.currentTimeMillis())

        currentTask!!.task_history!![historyPosition] = addImageItems[imagePosition].toTaskHistory()

        // The updated task is saved in Realm and the image is queued there as an "image_added"
        // entry with its path and caption.
        RealmOperations.updateRealmDatabase(this, currentTask)
        RealmOperations.insertImage(this, null, "image_added", currentTask!!.job_id, path, "", caption)
        // A cached image is marked uploaded just like an online one, so the list shows no
        // difference between the two paths.
        addImageItems[imagePosition].setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED)
        addImagesAdapter?.notifyDataSetChanged()
        itemAdded("image_added")
        reloadRelatedTask = true
        // The updated task is also handed to `appManager` as its current task.
        appManager.setCurrentTask(currentTask)
    }

    private var btnNegativeAction: Button? = null
    private var rlPositiveAction: RelativeLayout? = null
    // `lateinit` properties: calling `openSignaturePad` or `hideSignatureView` before these are
    // assigned throws `UninitializedPropertyAccessException`.
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>

    private lateinit var spSignaturePad: SignaturePad
    private var rlUploadSignature: RelativeLayout? = null
    private var tvBackSignature: TextView? = null
    private var rlSaveReset: RelativeLayout? = null
    private var vOverlay: View? = null
    private var layoutSlider: View? = null
    private var layoutMap: View? = null
    private var vSignatureView: View? = null
}
