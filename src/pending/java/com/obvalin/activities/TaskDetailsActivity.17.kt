/*
 * Draws a driving route between two points on the activity's map and keeps track of field uploads
 * that are still in flight. increaseHitCount and decreaseHitCount add and remove entries keyed by
 * a unique id, in one of two maps chosen by field type. showHitsProgressError reads those maps
 * and, when either is non-empty, clears loading and slider state and lists the pending field
 * messages in a dialog. isBeforeStartEnable scans a task's custom fields for one flagged as
 * required before start.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.GAPIDirections

// This file shows part of the TaskDetailsActivity class: the map route drawing and the
// pending-hit bookkeeping for field uploads.
// Members used here but declared in other parts:
//   private fun moveMapCameraPosition(showPath: Boolean)
//   internal fun showLoading(show: Boolean)
//   internal fun resetSliders()
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener,
        PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    private val TAG: String = javaClass.simpleName
    private var googleMap: GoogleMap? = null
    /**
     * Set back to false by showHitsProgressError whenever pending uploads are reported.
     */
    private var isStatusChangeInProgress = false

    /**
     * Pending custom-field uploads, keyed by unique id; each value is the message listed in the
     * pending-uploads dialog. Repeating an id overwrites its entry, so a field counts only once.
     */
    private var apiHitCustomField = HashMap<String, String>()
    /**
     * Pending app optional field uploads, filled only when fieldType is 1.
     */
    private var apiHitAppOptionalField = HashMap<String, String>()

    /**
     * Draws a driving route from [src] to [des] on the map
     * and moves the camera to show it.
     */
    private fun setRouteTask(src: LatLng, des: LatLng) {
        // The route arrives asynchronously through the callback, and nothing is drawn if the
        // request fails.
        GAPIDirections.getInstance().getPolyLineOptionsFromDirection(this@TaskDetailsActivity, src, des, object : ApiCallBack<PolylineOptions> {
            override fun onDataObtained(polylineOptions: PolylineOptions) {
                // The map must already be assigned when directions return, because the !! throws
                // on null.
                googleMap!!.addPolyline(polylineOptions)

                moveMapCameraPosition(true)
            }

            override fun onFailure(message: String?) {
                // When the device is online, a failure is only logged as an analytics event. When
                // it is offline, the failure message is shown to the user in a snackbar.
                if (NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
                    AppManager.getInstance().logFirebaseEvent(this@TaskDetailsActivity, "api_fail_junglemaps_directions")
                } else {
                    Utils.snackBar(this@TaskDetailsActivity, message)
                }

            }
        })

    }

    /**
     * Checks whether [mTask] has a custom field that has to be filled before the task starts
     * @return true if such a custom field exists, else false
     */
    internal fun isBeforeStartEnable(mTask: Task?): Boolean {
        // A null task throws here rather than returning false.
        mTask!!
        if (mTask.hasCustomFields()) {
            // Returns at the first before-start field, so a task with no custom fields, or none
            // flagged, yields false.
            for (i in 0 until mTask.fields.custom_field.size) {
                if (mTask.fields.custom_field[i].isBeforeStart) {
                    return true
                }
            }
        }
        return false
    }

    override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
        // Only fieldType 1 goes to the optional map; any other value, such as 0 or 2, is recorded
        // as a custom field.
        if (fieldType == 1) {
                // App Optional Field
                apiHitAppOptionalField[uniqueId] = message
            } else {
                // Custom Field
            apiHitCustomField[uniqueId] = message
            }

        Log.e(TAG, "Optional Field Hit Start ${apiHitAppOptionalField.size}")
        Log.e(TAG, "Custom Filed Hit Start ${apiHitCustomField.size}")
    }

    override fun decreaseHitCount(uniqueId: String) {
        // The id is removed from both maps because no field type is passed; an id that is not
        // present changes nothing.
        apiHitAppOptionalField.remove(uniqueId)
        apiHitCustomField.remove(uniqueId)
        Log.e(TAG, "Hit End")
    }

    private fun isHitsAreInProgress(): Boolean {
        // The two sizes are printed with no separator, so sizes 1 and 2 log as 12.
        Log.e(TAG, "Total Hits in Progress ${apiHitAppOptionalField.size}${apiHitCustomField.size}")
        // Returns true if either map has an entry; for example, one optional field and no custom
        // fields gives true.
        return !(apiHitAppOptionalField.isEmpty() && apiHitCustomField.isEmpty())
    }

    private fun showHitsProgressError(): Boolean {
        Log.e(TAG, "Is hit in progress : ${isHitsAreInProgress()}")

        if (isHitsAreInProgress()) {
            // The UI reset and the dialog are posted to the main thread, so true is returned
            // before the dialog appears.
            runOnUiThread {
                showLoading(false)
                resetSliders()
                isStatusChangeInProgress = false
                val dialogBuilder = TaskMandatoryFieldsDialog.Builder(this)
                dialogBuilder.message(Restring.getString(this, R.string.fields_uploading_text))

                // Each non-empty group becomes a titled section of its messages, in the HashMap's
                // unspecified order.
                if (!apiHitAppOptionalField.isEmpty()) {
                    dialogBuilder.add(Restring.getString(this, R.string.app_optional_fields), apiHitAppOptionalField.values.toTypedArray())
                }
                if (!apiHitCustomField.isEmpty()) {
                    dialogBuilder.add(Restring.getString(this, R.string.custom_field_text), apiHitCustomField.values.toTypedArray())
                }
                dialogBuilder.itemBullet('*').subItemBullet('-')
                        .build()
                        .show()
                Log.e(TAG, "Show Hit Progress Error")
            }

            return true
        }
        return false

    }

    companion object

    private fun openObvalinTok(isOnGoing: Boolean) {
    }

    /**
     * The signature pad and seek bar callbacks are required by the listener interfaces and take no
     * action.
     */
    override fun onSigned() {
        // Event triggered when the pad is signed
    }

    override fun onClear() {
        // Event triggered when the pad is cleared
    }

    /**
     * Called when the user starts dragging the seek bar.
     *
     * @param seekBar the seekBar being touched
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Method invoked when progress bar starts tracking
    }
}
