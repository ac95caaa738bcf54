/*
 * Shows one task on a Google map under a bottom sheet and handles every click on the screen.
 * updateMap themes the map and the header views from the app's map style and turns on the
 * my-location layer only when a location permission is held. setTaskLocation redraws the route and
 * the task marker, and moveMapCameraPosition frames the camera, either around both points or on
 * the task alone. onClick routes clicks by view id, mixing layout resource ids with small integer
 * ids given to generated views. googleMap and currentTask must both be set before setTaskLocation
 * runs, since it dereferences them with !!.
 */
package com.obvalin.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.integration.android.IntentIntegrator
import com.hippo.ChatByUniqueIdAttributes
import com.hippo.HippoConfig
import com.obvalin.R
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

/**
 * The activity passes itself as the map, click, signature, seek bar, media, menu and location
 * callback, so each of those events arrives at one of its overrides.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {
    internal val TAG = TaskDetailsActivity::class.java.simpleName

    private var googleMap: GoogleMap? = null
    private var imgGoBack: ImageView? = null

    private var tvTaskId: TextView? = null
    private var tvOrderID: TextView? = null

    /**
     * Read with !! in setTaskLocation, in the bounds-free camera branch and in the call and
     * message clicks, so it must be non-null before any of these run.
     */
    internal var currentTask: Task? = null

    private var vTopColor: View? =null

    /**
     * Starts false. Camera moves are animated until the first bounds fit finishes its animation
     * and sets it true; after that, camera updates jump with moveCamera.
     */
    private var noZoom: Boolean = false

    /**
     * Becomes true as soon as setTaskLocation starts.
     */
    private var isSetTaskLocation: Boolean = false

    private var ivMoreOptions: AppCompatImageView? = null

    /**
     * Integer ids matched against v.id in onClick, alongside R.id values. A when expression takes
     * the first branch that matches, so an id shared with an earlier branch would never reach its
     * own action.
     */
    private val iAddNotes = 0
    private val iAddImages = 1
    private val iAddBarcode = 2
    private val iAddSignature = 4
    private val iResetSignature = 5
    private val iCancelSignature = 6
    private val iBackToSignature = 7
    private val iSendSignature = 8
    private val iViewInvoice = 9
    private val iViewEarnings = 10
    private val iBack = 11
    private val iNegativeAction = 12
    private val iPositiveAction = 13
    private val iAddress = 17
    private val iSlide = 18

    /**
     * When non-null, the message button opens an in-app chat through HippoConfig instead of the
     * device messaging app.
     */
    private var hippoChatByUniqueIdAttributes: ChatByUniqueIdAttributes? = null

    /**
     * Both are lateinit: iSlide clicks and the camera offset that uses frameBottomSheet.height
     * throw if they are read before being assigned.
     */
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var frameBottomSheet: FrameLayout

    /**
     * Does nothing while googleMap is null. A map style value of 1 applies the dark raw style with
     * white header icons and text; any other value clears the style and uses black ones. Only the
     * light branch null-checks ivMoreOptions.
     */
    private fun  updateMap() {
        if (googleMap != null) {
            googleMap?.apply {
                this.mapType = GoogleMap.MAP_TYPE_NORMAL
                val context = this@TaskDetailsActivity
                if (appManager.getMapStyleApp(context) == 1) {
                    this.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_black))
                    vTopColor!!.setBackgroundResource(R.drawable.white_gradient)
                    imgGoBack!!.setImageResource(R.drawable.ic_go_back_white)
                    tvTaskId!!.setTextColor(ContextCompat.getColor(context, R.color.white))
                    ivMoreOptions!!.setColorFilter(ContextCompat.getColor(context, R.color.white_100), PorterDuff.Mode.MULTIPLY)
                } else {
                    this.setMapStyle(null)
                    vTopColor!!.setBackgroundResource(R.drawable.black_gradient)
                    imgGoBack!!.setImageResource(R.drawable.ic_go_back_black)
                    if (ivMoreOptions != null) {
                        ivMoreOptions!!.setColorFilter(ContextCompat.getColor(context, R.color.black_100), PorterDuff.Mode.MULTIPLY)
                    }
                    tvTaskId!!.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                // The compass is turned off before the permission check, so it stays off even when
                // the method returns early.
                this.uiSettings.isCompassEnabled = false
                // Without fine or coarse location permission, the method returns here, leaving the
                // my-location layer and traffic unchanged. The check must come first because
                // enabling the my-location layer without permission raises a SecurityException.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                this.isMyLocationEnabled = true
                // The built-in button is hidden; the fabCurrentLocation click, handled in onClick,
                // calls moveToCurrentPosition instead.
                this.uiSettings.isMyLocationButtonEnabled = false
                this.isTrafficEnabled = appManager.getSetting(context, Keys.Setting.TRAFFIC_ON_MAP)
            }
        }
    }

    private fun setTaskLocation() {
        isSetTaskLocation = true
        // Clearing first removes the previous marker and route, so repeated calls draw only one
        // task.
        googleMap!!.clear()
        // The source is the last fix stored in LocationUtils, not a fresh reading.
        val source = com.google.android.gms.maps.model.LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
        try {
            if (currentTask!!.latLng != null) {
                val destination = currentTask!!.latLng
                // A zero in any coordinate counts as unknown, so no route is drawn; the marker
                // below is still added. Example: a source of (0.0, 77.2) skips setRouteTask.
                if (!(source.latitude == 0.0 || source.longitude == 0.0 || destination.latitude == 0.0 || destination.longitude == 0.0)) {
                    setRouteTask(source, destination)
                }
                // The marker uses the task's job id as title, its address as snippet, and the icon
                // resource the task provides.
                googleMap!!.addMarker(MarkerOptions().position(currentTask!!.latLng).title(currentTask!!.job_id).snippet(currentTask!!.jobAddress).icon(BitmapDescriptorFactory.fromResource(currentTask!!.markerIcon)))

                // checkLocationPermissions may prompt the user, using request code 1. When it
                // returns true the my-location layer is turned on, and a SecurityException here is
                // only printed.
                if (checkLocationPermissions()) {
                    try {
                        googleMap!!.isMyLocationEnabled = true
                    } catch (e1: SecurityException) {
                        e1.printStackTrace()
                    }

                }
            } else {
                // A task without coordinates gets no marker; the camera goes to the device
                // position instead.
                moveToCurrentPosition()
            }
        } catch (e: Exception) {
            // Any failure above is printed and swallowed, so the map can be left cleared with no
            // marker.
            e.printStackTrace()
        }

    }

    private fun checkLocationPermissions(): Boolean {
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        return appManager.askUserToGrantPermission(this@TaskDetailsActivity, permissions, Restring.getString(this@TaskDetailsActivity, R.string.please_grant_permission_location_text), 1)
    }

    // Fits the camera around the current and task locations, or centres it on the task.
    private fun moveMapCameraPosition(isSetTask: Boolean) {
        if (googleMap != null) {
            if (isSetTask) {
                val builder = LatLngBounds.builder()
                // The device point is always included, so a task without coordinates yields bounds
                // around that single point.
                builder.include(com.google.android.gms.maps.model.LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE))
                if (currentTask != null && currentTask!!.latLng != null) {
                    builder.include(currentTask!!.latLng)
                }
                val bounds = builder.build()
                try {
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100f))
                    if (noZoom) {
                        googleMap!!.moveCamera(cameraUpdate)
                    } else {
                        googleMap!!.animateCamera(cameraUpdate, object : GoogleMap.CancelableCallback {
                            override fun onFinish() {
                                // After the fit, the camera scrolls down by 40dp, which moves the
                                // framed points up the screen.
                                val upd = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(this@TaskDetailsActivity, 40f).toFloat())
                                googleMap!!.animateCamera(upd)
                                noZoom = true
                            }

                            override fun onCancel() {
                                Log.v(TAG, "onCancel Pressed")
                            }
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The 50dp fallback never sets noZoom, so later calls that also reach this
                    // fallback keep animating.
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50f))
                    if (noZoom) {
                        googleMap!!.moveCamera(cameraUpdate)
                    } else {
                        try {
                            googleMap!!.animateCamera(cameraUpdate, object : GoogleMap.CancelableCallback {
                                override fun onFinish() {
                                    val upd = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(this@TaskDetailsActivity, 40f).toFloat())
                                    googleMap!!.animateCamera(upd)
                                }

                                override fun onCancel() {
                                    Log.v(TAG, "onCancel Pressed")
                                }
                            })
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }

                    }
                }

            } else {
                val target = currentTask!!.latLng
                // Zoom is whatever Utils.dpToPx returns for 13, and the tilt is 41.25 degrees.
                val mCameraPosition = CameraPosition.Builder().target(target).zoom(Utils.dpToPx(this, 13f).toFloat()).tilt(41.25f).build()

                if (noZoom) {
                    googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition))
                    // Scrolling by half the bottom sheet height plus 20dp lifts the task above the
                    // sheet. Example: a 600px sheet at density 2 gives 300 + 40 = 340px.
                    val upd = CameraUpdateFactory.scrollBy(0f, (frameBottomSheet.height / 2 + Utils.dpToPx(this, 20f)).toFloat())
                    googleMap!!.animateCamera(upd)
                } else {
                    googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition), object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            val upd = CameraUpdateFactory.scrollBy(0f, (frameBottomSheet.height / 2 + Utils.dpToPx(this@TaskDetailsActivity, 20f)).toFloat())
                            googleMap!!.animateCamera(upd)
                        }

                        override fun onCancel() {

                        }
                    })
                }
            }
        }
    }

    /**
     * The system back button always asks for auto refresh, unlike the iBack click below.
     */
    override fun onBackPressed() {
        performBackAction(true)
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            iAddNotes -> {
                Utils.showSoftKeyboard(this)
                // The keyboard is shown before the empty note is added.
                addNote(AddNoteItem(""))
            }

            iAddImages -> selectImage()

            iAddBarcode -> addBarcode(AddBarcodeItem(""), true)

            // Tapping the signature image and the generated signature button both open the pad.
            R.id.rlSignatureImage, iAddSignature -> openSignaturePad()

            iResetSignature -> clearSignaturePad()

            // Back and cancel on the signature view both just hide it.
            iBackToSignature, iCancelSignature -> hideSignatureView()

            iSendSignature -> verifyAndSendUserSignature()

            // The overlay and the more-options row both lead to manageNegativeActionUI.
            R.id.vOverlay, R.id.rlMoreOptions -> manageNegativeActionUI()

            // Positive and negative action clicks both go to resolveAction, with true for positive
            // and false for negative.
            iPositiveAction -> resolveAction(true)

            iNegativeAction -> resolveAction(false)

            // An expanded sheet collapses; any other state, including collapsed or dragging,
            // expands it.
            iSlide -> mBottomSheetBehavior.setState(
                    if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        BottomSheetBehavior.STATE_COLLAPSED

                    } else
                        BottomSheetBehavior.STATE_EXPANDED)

            iBack -> {
                var shouldAutoRefresh = true
                // callingActivity is non-null only when this screen was started for a result. Auto
                // refresh is skipped only when the caller is TaskEarningDetailsActivity, compared
                // by class name without regard to case.
                if (callingActivity != null) {
                    val componentName = callingActivity
                    shouldAutoRefresh = !componentName!!.className.equals(TaskEarningDetailsActivity::class.java.name, ignoreCase = true)
                }
                performBackAction(shouldAutoRefresh)
            }

            // Navigation needs task coordinates; without them a snackbar reports that no location
            // was found.
            iAddress, R.id.fabNavigation -> if (currentTask != null && currentTask!!.latLng != null) {
                Utils.openNavigationApp(this@TaskDetailsActivity, currentTask!!.latLng)
            } else {
                Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.no_location_found), 0)
            }

            R.id.fabCurrentLocation -> moveToCurrentPosition()

            R.id.rlCall -> run {
                // Utils.isClickable gates repeated taps; when it returns false the click is
                // dropped.
                if (!Utils.isClickable()) return@run

                // Masked tasks go through callMe. Otherwise an empty phone number ends the click
                // before the dialer opens.
                if (currentTask!!.hasMasking()) {
                    appManager.logFirebaseEvent("task_detail_masking_call")
                    callMe()
                } else {
                    if (currentTask!!.phoneNumber.isEmpty()) return@run
                    Utils.openCallDialer(this@TaskDetailsActivity, currentTask!!.phoneNumber)
                    appManager.logFirebaseEvent("task_detail_view_call")
                }
            }

            R.id.rlMessage -> run {
                if (!Utils.isClickable()) return@run
                    // An attached chat takes priority; only without one is the phone number passed
                    // to the messaging app and the event logged.
                    if(hippoChatByUniqueIdAttributes!=null){
                        HippoConfig.getInstance().openChatByUniqueId(this@TaskDetailsActivity, hippoChatByUniqueIdAttributes)
                    }else{
                        Utils.openMessagingApplication(this@TaskDetailsActivity, currentTask!!.phoneNumber)
                        appManager.logFirebaseEvent("task_defFtail_view_message")
                    }
            }

            R.id.rlVideoCall -> {
                if (!NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
                    AlertDialog.Builder(this@TaskDetailsActivity).message(Restring.getString(this@TaskDetailsActivity, R.string.error_no_internet_for_video_call)).build().show()
                }
            }
            iViewInvoice -> showInvoice(true,null)
            iViewEarnings -> openEarningsActivity(false,null)
            R.id.ivMoreOptions -> openTaskOptions()
            // The scan result comes back through onActivityResult with request code 556; the
            // custom capture activity runs with orientation unlocked.
            R.id.scanBarCodeIVAtDelivery ->
                IntentIntegrator(this)
                        .setRequestCode(556)
                        .setOrientationLocked(false).setCaptureActivity(CustomScannerActivity::class.java)
                        .initiateScan()
            // The task id and then the order id are copied, each behind its own isClickable check.
            // A false result returns from onClick and skips the rest.
            R.id.tvTaskId -> {
                if (!Utils.isClickable()) return
                Utils.copyToClipboard(this, tvTaskId!!.text.toString(), Restring.getString(this, R.string.task_id))
                if (!Utils.isClickable()) return
                Utils.copyToClipboard(this, tvOrderID!!.text.toString(), Restring.getString(this, R.string.order_ID))
            }
            R.id.tv_order_id -> {
                if (!Utils.isClickable()) return
                Utils.copyToClipboard(this, tvOrderID!!.text.toString(), Restring.getString(this, R.string.order_ID))
            }
        }
    }

}
