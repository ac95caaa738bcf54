/*
 * Handles status changes for the open task. A negative action may first ask for a reason.
 * sendLocationAndChangeTaskStatus then either uploads stored location paths or goes straight to
 * performChangeTaskStatus. performChangeTaskStatus can hold the change behind a customer OTP
 * dialog, whose code checkOtp verifies with the server before changeTaskStatus runs.
 * checkSuccessfulRadius compares the device position with the task's radius; when the device is
 * out of range it shows a warning and resets the sliders. The methods share currentTask, the
 * cached fleetInfo, a single reusable otpDialog and the loading views switched by showLoading.
 */
package com.obvalin.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OtpDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OtpListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils
import java.util.Locale

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
    SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {
    private var btnNegativeAction: Button? = null
    /**
     * Cleared when the radius check fails, so the user can start another status change.
     */
    private var isStatusChangeInProgress: Boolean = false
    /**
     * Set to true as soon as sendLocationAndChangeTaskStatus begins, before the change has
     * finished.
     */
    private var isTaskStatusChanged: Boolean = false
    private var locationFetcher: LocationFetcher? = null
    private var currentTask: Task? = null
    /**
     * Created on first use in performChangeTaskStatus and reused after that; checkOtp hides it and
     * clears its entry.
     */
    var otpDialog: OtpDialog? = null
    private var fleetInfo: FleetInfo? = null
    private var progressBar: ProgressBar? = null
    private var rlPositiveAction: RelativeLayout? = null
    private var tvLoadingText: TextView? = null

    /**
     * When the fleet has preset cancel reasons, hands off to the list dialog with the next
     * negative status; otherwise asks for free text. Both currentTask and fleet info must be
     * non-null here.
     */
    private fun addReasonDialog() {
        if (this.getFleetInfo()!!.cancel_reasons != null && this.getFleetInfo()!!.cancel_reasons.size > 0) {
            this.addReasonForUpdatingStatusDialog(this.currentTask!!.getNextNegativeStatus().value, true)
        } else {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(Restring.getString(this, R.string.add_a_reason_text))
            val inflater: LayoutInflater = LayoutInflater.from(this)
            val customer = inflater.inflate(R.layout.text_inpu_password, window.decorView.rootView as ViewGroup, false)
            val input: EditText = customer.findViewById(R.id.input)
            input.setHint(Restring.getString(this, R.string.add_a_reason_text))
            builder.setView(customer)
            // The positive click is handled on the button itself so the dialog stays open on empty input
            builder.setPositiveButton(Restring.getString(this, R.string.submit), DialogInterface.OnClickListener { _, _ -> })
            // Discarding logs the cancelled event with the status label, then resets the sliders
            // so the action can be tried again.
            builder.setNegativeButton(Restring.getString(this, R.string.discard_text), DialogInterface.OnClickListener({ dialog, which ->
                    Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
                val params: Bundle? = Bundle()
                params!!.putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.getNextNegativeStatus().passiveResourceId))
                appManager.logFirebaseEvent("task_failed_reason_cancelled", params)
                dialog.cancel()
                this@TaskDetailsActivity.resetSliders()
    }))
            val dialog: AlertDialog = builder.create()
            dialog.show()
            // The dialog cannot be cancelled, so only Submit or Discard can close it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            input.requestFocus()
            // The button is looked up after show(), because AlertDialog creates its buttons only
            // when shown.
            val button: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener(View.OnClickListener({
                // Trimming every char <= ' ' makes input of spaces or control characters count as
                // empty, so "   " becomes "" and shows the error.
                v ->  val reason: String = input.text.toString().trim { it <= ' ' }
        if (reason.isEmpty()) {
            input.error = Restring.getString(this@TaskDetailsActivity, R.string.please_add_text_to_proceed_text)
        } else {
            Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
            val params: Bundle? = Bundle()
            params!!.putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.getNextNegativeStatus().passiveResourceId))
            appManager.logFirebaseEvent("task_failed_reason_submitted", params)
            // The typed reason goes through the negative path (isPositive = false) before the
            // dialog closes.
            this@TaskDetailsActivity.sendLocationAndChangeTaskStatus(false, reason)
            dialog.dismiss()
        }
    }))
        }
    }

    /**
     * Picks a path by the age of the last location update. For example, an update at 10000 ms with
     * the time now at 16000 ms gives 6000 > 5000, so the loader shows and paths are uploaded
     * first, carrying isPositive and reason. An update within five seconds goes straight to
     * performChangeTaskStatus with errorInLocationUpdate false.
     */
    private fun sendLocationAndChangeTaskStatus(isPositive: Boolean, reason: String) {
        val lastLocationUpdated: Long = PathUploadReceiver.getLastLocationUpdated(this)
        isTaskStatusChanged = true
        if (System.currentTimeMillis() - lastLocationUpdated > 5000) {
            showLoading(true)
            // The "hit_in_progress" flag is saved as false before the path upload starts.
            Prefs.with(this).save("hit_in_progress", false)
            PathUploadReceiver.retrievePaths(this, isPositive, reason)
        } else {
            performChangeTaskStatus(isPositive, reason, false)
        }
    }

    /**
     * Showing hides both action controls behind the progress views. Hiding lets
     * manageActionButtonsVisibility decide which controls return, rather than forcing them
     * visible. All four views must already be bound.
     */
    fun showLoading(show: Boolean) {
        if (show) {
            rlPositiveAction!!.visibility = View.GONE
            btnNegativeAction!!.visibility = View.GONE
            tvLoadingText!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.VISIBLE
        } else {
            manageActionButtonsVisibility()
            tvLoadingText!!.visibility = View.GONE
            progressBar!!.visibility = View.GONE
        }
    }

    /**
     * True only when the next negative status is CANCELED or FAILED.
     */
    private fun checkTaskForFailure(): Boolean {
        return (this.currentTask!!.getNextNegativeStatus().value == Constants.TaskStatus.CANCELED.value
                || this.currentTask!!.getNextNegativeStatus().value == Constants.TaskStatus.FAILED.value)
    }

    /**
     * Caches the app manager's fleet info. If that value is null, the lookup runs again on the
     * next call.
     */
    fun getFleetInfo(): FleetInfo? {
        if (fleetInfo == null) {
            fleetInfo = appManager.fleetInfo
        }
        return fleetInfo
    }

    @JvmOverloads
    fun performChangeTaskStatus(isPositive: Boolean, reason: String, errorInLocationUpdate: Boolean,
                                otpListener: OtpListener? = null) {
        val taskStatus = if (isPositive) currentTask!!.getNextPositiveStatus().value else currentTask!!.getNextNegativeStatus().value
        // OTP is needed only when all of these hold: fleet info exists, the target status equals
        // verify_otp_before_job_status, customer OTP is enabled, the task is not yet verified, and
        // it is an admin task. In every other case the status changes at once.
        if (getFleetInfo() != null && taskStatus == getFleetInfo()!!.verify_otp_before_job_status &&
            getFleetInfo()!!.isCustomerOtpEnabled && currentTask!!.isOtpNotVerified && currentTask!!.isAdminTask) {
            // Dialog work runs through runOnUiThread, so this method may be called from any
            // thread.
            runOnUiThread {
                if (otpDialog == null) {
                    otpDialog = OtpDialog(this,
                        object : OtpListener {
                            override fun onOtpSuccess(task: Task) {
                                // With no outer listener, OTP success goes on to the status
                                // change; with one, control goes back to that caller.
                                if (otpListener == null)
                                    changeTaskStatus(isPositive, reason, errorInLocationUpdate)
                                else otpListener.onOtpSuccess(getCurrentTask())
                            }

                            override fun onOtpFailure() {
                                otpDialog?.clearOtp()
                                otpListener?.onOtpFailure()
                            }

                            // Closing the dialog without a code counts as failure; a code is sent
                            // to the server for checking.
                            override fun onDismiss(isClickedAckBtn: Boolean, otp: String?) {
                                if (otp == null) {
                                    otpListener?.onOtpFailure()
                                } else {
                                    checkOtp(otp, isPositive, reason, errorInLocationUpdate, otpListener)
                                }
                            }
                        })
                }
                otpDialog!!.show(false, null)
            }
            // Returns early so the status cannot change until the OTP flow calls changeTaskStatus.
            return
        }
        changeTaskStatus(isPositive, reason, errorInLocationUpdate)
    }

    /**
     * Sends the access token, job_id and otp to verifyTaskOtp. On success it calls
     * setOtpVerified(0) on the task, hides the dialog and continues just like onOtpSuccess. On
     * failure it clears the entered code but leaves the dialog open for another try.
     */
    fun checkOtp(otp: String, isPositive: Boolean, reason: String, errorInLocationUpdate: Boolean,
                 otpListener: OtpListener? = null) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_id", currentTask!!.job_id)
            .add("otp", otp)
            .build()
        val call = RestClient.getApiInterface(this).verifyTaskOtp(params.map)
        call.enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                currentTask!!.setOtpVerified(0)
                otpDialog?.hide()
                if (otpListener == null) {
                    changeTaskStatus(isPositive, reason, errorInLocationUpdate)
                } else otpListener.onOtpSuccess(getCurrentTask())
            }

            override fun failure(error: APIError<*>?) {
                if (otpDialog != null) {
                    otpDialog!!.clearOtp()
                }
                otpListener?.onOtpFailure()
            }
        })
    }

    /**
     * Does nothing without location permission. The first call builds the fetcher with this
     * activity as its listener; later calls reconnect the fetcher already made.
     */
    private fun startLocationFetcher() {
        if (!checkLocationPermissions())
            return
        if (locationFetcher == null)
            locationFetcher = LocationFetcher(this, 1000L, 2, this)
        else
            locationFetcher!!.connect()
    }

    /**
     * A radius of zero or less turns the check off and returns true. In foreground mode only
     * getLastLatLng is compared. In any other mode getLastGoodLatLng is compared first. For
     * example, with a radius of 100, a last good fix at 150 m and a last fix at 80 m, the location
     * service restarts but the check still fails.
     */
    private fun checkSuccessfulRadius(): Boolean {
        val successfulRadius = currentTask!!.successFulRadius
        if (successfulRadius > 0) {
            val pickupLatLng = currentTask!!.latLng
            val distanceInMetersByGoogleApi = MapUtils.distanceInMeters(pickupLatLng, LocationUtils.getLastLatLng(this))
            val distanceInMetersByName = MapUtils.distanceInMeters(pickupLatLng, LocationUtils.getLastGoodLatLng(this))
            if (AppManager.getInstance().getLocationMode(this) == Constants.LocationMode.FOREGROUND_MODE) {
                if (distanceInMetersByGoogleApi < successfulRadius) {
                    return true
                }
            } else {
                if (distanceInMetersByName < successfulRadius) {
                    return true
                }
                if (distanceInMetersByGoogleApi < successfulRadius) {
                    // Only the last known location is in range; restart the location update service
                    AppManager.getInstance().restartLocationUpdateService(applicationContext)
                }
            }
            runOnUiThread {
                // English adds "m" straight after the number, as in "100m"; other languages add a
                // space and the meters string. Any lowercase English "task" word is replaced with
                // the fleet's own lowercase name for tasks.
                val message = "${Restring.getString(this@TaskDetailsActivity, R.string.you_should_be_in_range_of)} $successfulRadius${if (appManager.isEnglishLanguage(this@TaskDetailsActivity)) "m" else " ${Restring.getString(this@TaskDetailsActivity, R.string.meters)}"} ${Restring.getString(this@TaskDetailsActivity, R.string.to_complete_this_task).replace(getString(R.string.task_en).toLowerCase(Locale.ENGLISH), appManager.callTaskas(this@TaskDetailsActivity).toLowerCase(Locale.ENGLISH))}"
                Utils.snackBar(this@TaskDetailsActivity, message, 0)
                // Clears the in-progress flag and resets the sliders so the user can try again
                // after moving.
                isStatusChangeInProgress = false
                resetSliders()
                // In foreground mode, starts or reconnects the fetcher to get a fresh fix for the
                // next try.
                if (AppManager.getInstance().getLocationMode(this@TaskDetailsActivity) == Constants.LocationMode.FOREGROUND_MODE)
                    this@TaskDetailsActivity.startLocationFetcher()
            }
            return false
        }
        return true
    }

}
