/*
 * Shows the details of one task: it looks up the task by job id, binds a large set of views, and
 * then draws them through render() and setStrings(). onCreate takes the job id and the flags
 * either from the launching intent or from the saved-instance bundle. If no task is found, it sets
 * taskDeleted, calls performBackAction(false) and returns before any view is bound. The details
 * sit in a bottom sheet whose height depends on the screen. The activity itself is registered as
 * the listener for clicks, the signature pad, the slider and the map. Every view field must be
 * assigned before render() runs.
 */
package com.obvalin.activities

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Parcelable
import android.os.PersistableBundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import com.hippo.ChatByUniqueIdAttributes
import com.hippo.HippoConfig
import com.hippo.UnreadCountFor
import com.hippo.model.HippoError
import com.obvalin.R
import com.obvalin.adapter.AddedImagesAdapter
import com.obvalin.adapter.ReferenceImagesAdapter
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Constants.TaskStatus.ACCEPTED
import com.obvalin.appdata.Constants.TaskStatus.ARRIVED
import com.obvalin.appdata.Constants.TaskStatus.ASSIGNED
import com.obvalin.appdata.Constants.TaskStatus.STARTED
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.customview.AddBarcodeView
import com.obvalin.customview.AddNotesView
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
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.ConfirmationDialog
import com.obvalin.dialog.DialogWithListAndButtons
import com.obvalin.dialog.DialogWithListAndRadioButton
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.OtpDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.listener.OnListItemClickListener
import com.obvalin.listener.OtpListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddImageItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.AppNotification
import com.obvalin.model.BaseModel
import com.obvalin.model.CancelReason
import com.obvalin.model.CustomField
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.services.DownloadService
import com.obvalin.structure.BaseActivity
import com.obvalin.structure.ResponsiveList
import com.obvalin.utility.DateUtils
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.GAPIDirections
import com.squareup.picasso.Callback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class implements all these callback interfaces so that onCreate can pass this to the
 * signature pad, the slider, the map fragment and the click helper, with no separate listener
 * objects.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
    SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {

    /**
     * Taken from the FrameLayout that holds content_task_details; as a lateinit it throws if read
     * before onCreate reaches that point.
     */
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private var rlCall: RelativeLayout? = null
    private var rlMessage: RelativeLayout? = null
    private var rlVideoCall: RelativeLayout? = null
    private lateinit var rlAddressMinimized: RelativeLayout
    private lateinit var vTopColor: View

    private var vSignatureView: View? = null

    internal var rlSignatureImage: RelativeLayout? = null
    private var imgSignature: ImageView? = null

    private lateinit var frameBottomSheet: FrameLayout
    private var imgGoBack: ImageView? = null

    private var tvTaskStatus: TextView? = null

    private var rlAddNotes: RelativeLayout? = null
    private var rlAddImages: RelativeLayout? = null
    private var rlBarCode: RelativeLayout? = null
    // signature
    private var rlAddSignature: RelativeLayout? = null

    private var rlSaveReset: RelativeLayout? = null
    private var rlUploadSignature: RelativeLayout? = null

    private var llNotes: LinearLayout? = null
    private var llImages: LinearLayout? = null
    /**
     * Container for scanned barcode rows. addBarcode swaps the child at
     * appOtionalFieldBarCodePosition, so that index must point at an existing child.
     */
    private var llBarcode: LinearLayout? = null
    private var llScanBarCodeAtDelivery: LinearLayout? = null
    private var llCustomFields: LinearLayout? = null
    private var rvRefrenceImages: RecyclerView? = null
    private var layoutMap: View? = null
    private var progressBar: ProgressBar? = null
    private var layoutActionButtons: View? = null
    /**
     * Stays false until onCreate reads the is_task_editable flag, which defaults to true on both
     * paths.
     */
    private var isTaskEditable = false

    private var btnNegativeAction: Button? = null
    private var scanBarCodeIVAtDelivery: AppCompatImageView? = null

    private var tvPositiveAction: TextView? = null
    private var tvAddressMinimized: TextView? = null
    private var tvTimeAndTypeMinimized: TextView? = null
    private var tvTaskStatusMinimized: TextView? = null
    private var ivMoreOptions: AppCompatImageView? = null
    private var rlMoreOptions: RelativeLayout? = null
    private var rlPositiveAction: RelativeLayout? = null
    private var tvChangingStatus: TextView? = null
    private lateinit var slider: OnlySeekableSeekBar
    private var llSlider: LinearLayout? = null
    private var layoutSlider: View? = null
    private var tvPositiveSlider: TextView? = null
    private var tvNegativeSlider: TextView? = null
    private var tvLoadingText: TextView? = null

    private var vOverlay: View? = null
    private var tvBarCodesRequired: TextView? = null
    private var tvNotesRequired: TextView? = null

    internal var tvHippoChatCount: TextView? = null

    private var tvImagesRequired: TextView? = null
    private var tvSignatureRequired: TextView? = null
    private var tvDescription: TextView? = null
    /**
     * Both buttons are read by setUIonStateChange, so they must be initialised before any bottom
     * sheet state change arrives.
     */
    private lateinit var fabNavigation: FloatingActionButton
    private lateinit var fabCurrentLocation: FloatingActionButton
    private lateinit var rvAddedImages: RecyclerView
    private var tvBarcodeAtDelivery: TextView? = null
    /**
     * These three delivery-barcode views change together after a matching scan: the text and icon
     * are hidden and the layout is shown. tvBarcodeRequiredAtDelivery and llScanBarCodeAtDelivery
     * are force-unwrapped, so they must be bound before a scan result comes back.
     */
    private var tvBarcodeRequiredAtDelivery: TextView? = null
    private var vScrollTaskDetails: NestedScrollView? = null
    /**
     * Refilled from appManager.getRelatedTaskList for currentTask on both the fresh and the
     * restored path.
     */
    internal var parentTasksList: ArrayList<Task>? = null
    internal var isFromHistory = false
    /**
     * On recreation this is read back from the bundle under the CustomField class name key, so it
     * can be null.
     */
    private var selectedCustomField: CustomField? = null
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
     * When true, updateTask never auto-advances to another pending task.
     */
    private var isFilterAvailable: Boolean = false
    /**
     * Set true in the expanded state and false in the collapsed state; while dragging or settling
     * it decides whether the minimized address row still needs hiding.
     */
    private var isExpanded = false
    /**
     * The task being shown. The reload branch replaces it outright, and the custom field branches
     * patch its custom_field list in place. Several branches dereference it with !!, so they
     * assume it is already set.
     */
    @get:JvmName("currentTaskValue")
    var currentTask: Task? = null

    override fun getCurrentTask(): Task? = currentTask
    private var layoutEarning: View? = null
    private var tvTaskId: TextView? = null

    private var tvName: TextView? = null
    private var tvTaskTimeAndType: TextView? = null
    private var tvOrderID: TextView? = null
    private var tvJobLoad: TextView? = null
    private var rlJobLoad: RelativeLayout? = null
    private var rlOrderID: RelativeLayout? = null
    private var tvBackSignature: TextView? = null
    /**
     * Must be initialised before clearSignaturePad or getBlackSignatureBitmap runs, or accessing
     * it throws.
     */
    private lateinit var spSignaturePad: SignaturePad
    /**
     * Cleared at the start of every onCreate.
     */
    internal var isStatusChangeInProgress = false
    /**
     * This flag is written into the saved instance state under "is_task_in_progress".
     */
    internal var isAnyTaskInProgress: Boolean = false
    private var tvTaskAddress: TextView? = null
    internal var rlShimmerSlider: RelativeLayout? = null
    internal var rlSignatureProgress: RelativeLayout? = null
    /**
     * The value -1 means no request code; on recreation it is restored from the bundle with -1 as
     * the default.
     */
    private var barcodeRequestCode = -1
    internal var fleetInfo: FleetInfo? = null

    /**
     * Set to true only when the task lookup returns null, right before performBackAction(false)
     * and the early return.
     */
    internal var taskDeleted = false

    /**
     * These resource ids are kept as fields so that the findViewById calls and the listener
     * registration in onCreate use the same constants.
     */
    private val iAddNotes = R.id.rlAddNotes
    private val iAddImages = R.id.rlAddImages
    private val iAddBarcode = R.id.rlBarCode
    private val iAddSignature = R.id.rlAddSignature

    private val iResetSignature = R.id.tvSignatureReset
    private val iCancelSignature = R.id.tvSignatureCancel
    private val iBackToSignature = R.id.TvBackSignature
    private val iSendSignature = R.id.rlUploadSignature

    private val iViewInvoice = R.id.btnViewInvoice
    private val iViewEarnings = R.id.rlViewEarnings

    private val iBack = R.id.llBackPress

    private val iNegativeAction = R.id.btnNegativeAction
    private val iPositiveAction = R.id.rlPositiveAction
    private val iAddress = R.id.rlAddress

    private val iSlide = R.id.imgSlide

    /**
     * method to init views and add listners
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class is set up before any field is read, including appManager and
        // getFleetInfo.
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.activity_task_details)


        isStatusChangeInProgress = false
        Log.e("Activity Name", TaskDetailsActivity::class.java.name)
        // On the restored path this value is overwritten by the parcel saved in the bundle.
        fleetInfo = getFleetInfo()
        apiHitAppOptionalField = HashMap()
        apiHitCustomField = HashMap()

        // A null bundle means a fresh start, so values come from the intent extras; otherwise they
        // come from the saved state.
        if (savedInstanceState == null) {
            try {
                // On a new instance the field is still null here, so the lookup by the job_id
                // extra runs.
                if (currentTask == null) {
                    // If the intent has no extras, the !! throws; the catch below then finishes
                    // the activity.
                    currentTask = appManager.getCurrentTask(this, intent.extras!!.getString("job_id"))
                }
                // If no task matches the job id, the screen leaves at once and no views are bound.
                if (currentTask == null) {
                    taskDeleted = true
                    performBackAction(false)
                    return
                }
                parentTasksList = appManager.getRelatedTaskList(this, currentTask)
                // Only is_task_editable defaults to true; the three flags below default to false
                // when absent.
                isTaskEditable = intent.extras!!.getBoolean("is_task_editable", true)
                isFromHistory = intent.extras!!.getBoolean("isFromHistory", false)
                isAnyTaskInProgress = intent.extras!!.getBoolean("is_task_in_progress")
                isFilterAvailable = intent.extras!!.getBoolean("is_filter_available")
            } catch (e: Exception) {
                Log.i("currentTask", "==" + currentTask)
                e.printStackTrace()
                finish()
                return
            }

        } else {
            // The restored path has no try block, so a failure here propagates out of onCreate.
            currentTask = appManager.getCurrentTask(this, savedInstanceState.getString("job_id"))
            if (currentTask == null) {
                taskDeleted = true
                performBackAction(false)
                return
            }
            parentTasksList = appManager.getRelatedTaskList(this, currentTask)
            isTaskEditable = savedInstanceState.getBoolean("is_task_editable", true)
            // This replaces the value from getFleetInfo with the saved parcel.
            fleetInfo = savedInstanceState.getParcelable(FleetInfo::class.java.name)
            selectedCustomField = savedInstanceState.getParcelable(CustomField::class.java.name)
            barcodeRequestCode = savedInstanceState.getInt("barcode_request_code", -1)
            isFromHistory = savedInstanceState.getBoolean("isFromHistory")
            isAnyTaskInProgress = savedInstanceState.getBoolean("is_task_in_progress")
            isFilterAvailable = savedInstanceState.getBoolean("is_filter_available")
        }

        layoutEarning = findViewById(R.id.layoutEarning)

        isExpanded = true
        vTopColor = findViewById(R.id.vTopColor)
        imgGoBack = findViewById(R.id.imgGoBack)
        frameBottomSheet = findViewById(R.id.frameBottomSheet)
        val imgSlide = findViewById<ImageView>(R.id.imgSlide)
        val bottomSheet: View = findViewById(R.id.content_task_details)
        // The cast requires the parent of content_task_details to be a FrameLayout; any other
        // parent throws ClassCastException.
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet.parent as FrameLayout)
        // Getting a display object
        val displayMetrics = resources.displayMetrics
        // The height we are going to set

        val height = displayMetrics.heightPixels - Utils.dpToPx(this, 92f)

        // The layout params are changed in place, so requestLayout is needed for the new height to
        // be measured.
        frameBottomSheet.layoutParams.height = height
        frameBottomSheet.requestLayout()

        val llBackPress = findViewById<LinearLayout>(iBack)

        tvTaskId = findViewById(R.id.tvTaskId)
        rlShimmerSlider = findViewById(R.id.rlShimmerSlider)
        fabNavigation = findViewById(R.id.fabNavigation)
        // Both floating buttons start hidden.
        fabNavigation.hide()
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation)
        fabCurrentLocation.hide()
        tvTaskTimeAndType = findViewById(R.id.tvTimeAndType)
        tvTaskStatus = findViewById(R.id.tvTaskStatus)
        rvRefrenceImages = findViewById(R.id.rvRefrenceImages)
        tvTaskAddress = findViewById(R.id.tvAddress)
        rlCall = findViewById(R.id.rlCall)
        tvName = findViewById(R.id.tvName)
        tvDescription = findViewById(R.id.tvDescription)
        rlMessage = findViewById(R.id.rlMessage)
        tvHippoChatCount = findViewById(R.id.tvHippoChatCount)
        rlVideoCall = findViewById(R.id.rlVideoCall)
        vScrollTaskDetails = findViewById(R.id.vScrollTaskDetails)
        tvNotesRequired = findViewById(R.id.tvNotesRequired)
        llNotes = findViewById(R.id.llNotes)
        rlAddNotes = findViewById(iAddNotes)
        tvImagesRequired = findViewById(R.id.tvImagesRequired)
        llImages = findViewById(R.id.llImages)
        rvAddedImages = findViewById(R.id.rvImages)
        // Added images scroll in one horizontal row.
        rvAddedImages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rlAddImages = findViewById(iAddImages)
        tvBarCodesRequired = findViewById(R.id.tvBarCodesRequired)
        llBarcode = findViewById(R.id.llBarcode)
        rlBarCode = findViewById(iAddBarcode)
        layoutMap = findViewById(R.id.layoutMap)

        vSignatureView = findViewById(R.id.layout_signature_pad)
        spSignaturePad = findViewById(R.id.spSignaturePad)
        // Signature events go to this activity's SignaturePad.OnSignedListener methods.
        spSignaturePad.setOnSignedListener(this)
        tvSignatureRequired = findViewById(R.id.tvSignatureRequired)
        rlSignatureImage = findViewById(R.id.rlSignatureImage)
        imgSignature = findViewById(R.id.imgSignature)
        rlAddSignature = findViewById(iAddSignature)
        rlSaveReset = findViewById(R.id.rlSaveReset)
        rlUploadSignature = findViewById(iSendSignature)
        val tvResetSig = findViewById<TextView>(iResetSignature)
        val tvCancelSig = findViewById<TextView>(iCancelSignature)
        tvBackSignature = findViewById(iBackToSignature)
        tvOrderID = findViewById(R.id.tv_order_id)
        rlOrderID = findViewById(R.id.rlOrderID)
        tvJobLoad = findViewById(R.id.tv_job_load)
        rlJobLoad = findViewById(R.id.rlJobLoad)
        rlSignatureProgress = findViewById(R.id.rlSignatureProgress)
        tvBarcodeAtDelivery = findViewById(R.id.tvBarcodeCustomFieldLabel)
        tvBarcodeRequiredAtDelivery = findViewById(R.id.tvBarcodeRequiredAtDelivery)
        scanBarCodeIVAtDelivery = findViewById(R.id.scanBarCodeIVAtDelivery)
        llScanBarCodeAtDelivery = findViewById(R.id.llScanBarCodeAtDelivery)

        // In the collapsed state, 170 dp of the sheet stays visible above the map.
        mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 170f)
        mBottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            // Each state change of the sheet is handed to setUIonStateChange for the UI update.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                setUIonStateChange(newState)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

                // The arrow turns with the sheet. An offset of 0 (collapsed) gives 0°, 0.5 gives
                // -90° and 1 (expanded) gives -180°.
                imgSlide.rotationX = -slideOffset * 180
            }
        })
        // The sheet starts expanded, which agrees with isExpanded being set to true earlier.
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The rotation is set directly so the arrow already shows the expanded orientation; 180°
        // looks the same as the -180° that onSlide gives at full expansion.
        imgSlide.rotationX = 180f
        llCustomFields = findViewById(R.id.llCustomFields)
        layoutActionButtons = findViewById(R.id.layoutActionButtons)
        rlPositiveAction = findViewById(iPositiveAction)
        tvPositiveAction = findViewById(R.id.tvPositiveAction)
        rlMoreOptions = findViewById(R.id.rlMoreOptions)
        vOverlay = findViewById(R.id.vOverlay)
        btnNegativeAction = findViewById(iNegativeAction)
        tvLoadingText = findViewById(R.id.tvLoadingText)
        progressBar = findViewById(R.id.progressBar)
        layoutSlider = findViewById(R.id.layoutSlider)
        tvPositiveSlider = findViewById(R.id.tvPositiveSlider)
        tvNegativeSlider = findViewById(R.id.tvNegativeSlider)
        slider = findViewById(R.id.slider)
        // Slider changes go to this activity's SeekBar.OnSeekBarChangeListener methods.
        slider.setOnSeekBarChangeListener(this)
        tvChangingStatus = findViewById(R.id.tvChangingStatus)
        llSlider = findViewById(R.id.llSlider)
        rlAddressMinimized = findViewById(R.id.rlAddressMinimized)
        tvAddressMinimized = findViewById(R.id.tvAddressMinimized)
        tvTimeAndTypeMinimized = findViewById(R.id.tvTimeAndTypeMinimized)
        tvTaskStatusMinimized = findViewById(R.id.tvTaskStatusMinimized)
        ivMoreOptions = findViewById(R.id.ivMoreOptions)

        // One click handler, this activity, serves every listed control, so each click is told
        // apart by view id. Views fetched by id inline are registered without being stored in a
        // field.
        Utils.setOnClickListener(this, llBackPress, rlAddNotes, rlAddImages, rlBarCode, rlAddSignature,
            tvResetSig, tvBackSignature, tvCancelSig, rlUploadSignature, rlSignatureImage,
            findViewById(iViewInvoice), findViewById(iViewEarnings),
            findViewById(iSlide), ivMoreOptions, rlMoreOptions, rlPositiveAction,
            btnNegativeAction, vOverlay, findViewById(iAddress), fabNavigation, fabCurrentLocation,
            rlCall, rlMessage, rlVideoCall, scanBarCodeIVAtDelivery, tvTaskId, tvOrderID
        )
        // The minimized address bar starts hidden while the sheet is expanded.
        rlAddressMinimized.visibility = View.GONE
        // If the map fragment is absent, the safe call skips getMapAsync and onMapReady is never
        // called.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        // render() is called only after every view field above has been assigned, and setStrings()
        // runs after it.
        render()
        setStrings()
    }

    /*
     * Shows one delivery task's details and keeps the screen in step with that task. The task lives in
     * currentTask; onRestoreInstanceState fills it back in after recreation, and render copies it into
     * the shared appManager and then draws every section from it. render fills text fields, shows or
     * hides optional blocks (order id, load, earnings, description, reference images), then hands off
     * to helpers for contacts, notes, barcodes, images, custom fields, signature and map. It also
     * registers a listener on the task history so that later history updates redraw the images. A
     * one-second timer then decides whether to show the negative action button.
     */

    /**
     * Tag for this screen's log lines, taken from the class's simple name.
     */
    internal val TAG: String = TaskDetailsActivity::class.java.simpleName
    /**
     * Read when the timer started in render finishes; while it is false, the negative button is
     * shown at that point.
     */
    private var previewSeen = false
    /**
     * When present, its formula field checks decide, for completed tasks, whether the earnings
     * section is shown.
     */
    internal var jobEarningsReport: JobEarningsReport? = null

    /**
     * This function sets the localized texts of the labels and buttons of the screen
     */
    private fun setStrings() {
        (findViewById<View>(R.id.tvTotalEarnings) as TextView).text = Restring.getString(this, R.string.more_details)
        (findViewById<View>(R.id.tvInvoiceLabel) as TextView).text = Restring.getString(this, R.string.invoice)
        (findViewById<View>(R.id.tvSignatureLabel) as TextView).text = Restring.getString(this, R.string.signature)
        (findViewById<View>(R.id.tvBarCodes) as TextView).text = Restring.getString(this, R.string.barcode)
        (findViewById<View>(R.id.tvImages) as TextView).text = Restring.getString(this, R.string.images)
        (findViewById<View>(R.id.tvNotes) as TextView).text = Restring.getString(this, R.string.notes)
        (findViewById<View>(R.id.tvHeader) as TextView).text = Restring.getString(this, R.string.please_sign)
        (findViewById<View>(R.id.tvReset) as TextView).text = Restring.getString(this, R.string.reset_text)
        (findViewById<View>(R.id.tvCancel) as TextView).text = Restring.getString(this, R.string.cancel_text)
        (findViewById<View>(R.id.tvBack) as TextView).text = Restring.getString(this, R.string.cancel_text)
        // The four "required" markers share one localized string; this needs the marker views to
        // be bound already, or !! throws.
        tvImagesRequired!!.text = Restring.getString(this, R.string.required)
        tvNotesRequired!!.text = Restring.getString(this, R.string.required)
        tvBarCodesRequired!!.text = Restring.getString(this, R.string.required)
        tvSignatureRequired!!.text = Restring.getString(this, R.string.required)
        tvLoadingText!!.text = Restring.getString(this, R.string.please_wait)
    }

    /**
     * Restores the current task, if missing, from the AppManager using the job id saved in
     * savedInstanceState.
     *
     * @param savedInstanceState - bundle
     * @param persistentState    - persistent state
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle, persistentState: PersistableBundle) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        Log.e(TAG, "onRestoreInstanceState")
        // Only fills a missing task, so a task already set in memory is kept and not replaced by
        // the one found from the saved job id.
        if (currentTask == null) {
            currentTask = appManager.getCurrentTask(this, savedInstanceState.getString("job_id"))
        }
    }

    /**
     * This method is used to render the whole task data. Basically it renders the details of current
     * task.
     */
    fun render() {
        // Copies the task into the shared manager before the null check below, so a null task is
        // written there as well.
        appManager.currentTask = currentTask
        try {
            // With a null task, !! throws here; the catch logs it and the null branch below then
            // closes the screen.
            currentTask!!.task_history.setListener(object : ResponsiveList.Listener {
                override fun onUpdate(updated: Boolean) {
                    setImages()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // No task means nothing can be drawn: the screen is marked as deleted and left, and the
        // rest of render is skipped.
        if (currentTask == null) {
            taskDeleted = true
            performBackAction(false)
            return
        }

        // <editor-fold desc="Initialize Values">
        var address = Utils.assign(currentTask!!.jobAddress)
        // Job description reads as "-" when there is none to show; the check further down relies
        // on this marker.
        val jobDescription = Utils.assign(currentTask!!.job_description, "", "-")
        val orderID = Utils.assign(currentTask!!.order_id)
        val jobLoad = Utils.assign(currentTask!!.job_capacity)
        val taskType = currentTask!!.taskType
        // </editor-fold>

        if (!Utils.isEmpty(orderID)) {
            rlOrderID!!.visibility = View.VISIBLE
            tvOrderID!!.text = getString(R.string.order_id) + " #"
            tvOrderID!!.append(orderID)
        } else {
            rlOrderID!!.visibility = View.GONE
        }

        // A load of "0" counts as no load; for example "0" hides the row, while "5" shows the job
        // load label, a space, then "5".
        if (!Utils.isEmpty(jobLoad) && !jobLoad.equals("0", ignoreCase = true)) {
            rlJobLoad!!.visibility = View.VISIBLE
            tvJobLoad!!.text = getString(R.string.job_load) + " "
            tvJobLoad!!.append(jobLoad)
        } else {
            rlJobLoad!!.visibility = View.GONE
        }

        // <editor-fold desc="Set Task Type View">
        val detailsTaskType: String
        // Only delivery and pick-up tasks get their type text appended; e.g. a delivery at "10:30
        // AM" reads "10:30 am - " plus the type text, while other types show just the lowercased
        // time. Lowercasing uses the device's default locale.
        if (taskType === Constants.TaskType.DELIVERY || taskType === Constants.TaskType.PICK_UP) {
            detailsTaskType = currentTask!!.getTimeOfTask(this).lowercase(Locale.getDefault()) + " - " + currentTask!!.getTaskTypeText(this)
        } else {
            detailsTaskType = currentTask!!.getTimeOfTask(this).lowercase(Locale.getDefault())
        }
        tvTaskTimeAndType!!.text = detailsTaskType
        tvTimeAndTypeMinimized!!.text = detailsTaskType
        // </editor-fold>

        if (currentTask!!.isCompleted && ((jobEarningsReport != null && jobEarningsReport!!.hasFormulaFields()) || (jobEarningsReport != null && jobEarningsReport!!.hasCustomerFormulaFields()) || currentTask!!.isRatingAndCommentEnable || currentTask!!.driverJobTotal != null || currentTask!!.customerJobTotal != null)) {
            layoutEarning!!.visibility = View.VISIBLE
        } else {
            layoutEarning!!.visibility = View.GONE
        }

        // The regex removes newline characters, so a two-line address such as "12 Main St" then
        // newline then "City" shows as "12 Main StCity" on one line.
        address = address.replace("\\n".toRegex(), "")
        tvTaskAddress!!.text = address
        tvAddressMinimized!!.text = address

        tvTaskId!!.text = currentTask!!.job_id
        // Full and minimized headers get the same localized status text and the color tied to the
        // status.
        tvTaskStatus!!.text = Restring.getString(this, currentTask!!.taskStatusDescription)
        tvTaskStatus!!.setTextColor(ContextCompat.getColor(this, currentTask!!.taskStatus.colorResourceId))
        tvTaskStatusMinimized!!.text = Restring.getString(this, currentTask!!.taskStatusDescription)
        tvTaskStatusMinimized!!.setTextColor(ContextCompat.getColor(this, currentTask!!.taskStatus.colorResourceId))

        val fullName = Utils.assign(currentTask!!.customerName)
        tvName!!.text = fullName
        // An empty customer name is swapped for the "no recipient" text rather than leaving the
        // line blank.
        if (fullName.length == 0) {
            tvName!!.text = Restring.getString(this, R.string.no_recipient_text)
        }

        // The description block appears if there is either a real description or reference images;
        // HTML content is turned into styled text, anything else is set as plain text.
        if (currentTask!!.hasReferenceImages() || !jobDescription.equals("-", ignoreCase = true)) {
            findViewById<View>(R.id.rlDescription).visibility = View.VISIBLE
            val jobDesc = Utils.parseText(jobDescription)
            if (Utils.isContainHtml(jobDesc))
                tvDescription!!.text = Utils.fromHtml(jobDesc)
            else
                tvDescription!!.text = jobDesc
            if (currentTask!!.hasReferenceImages()) {
                rvRefrenceImages?.visibility = View.VISIBLE
                // Reference images scroll sideways in a horizontal list fed from the task's
                // ref_images field.
                rvRefrenceImages?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                rvRefrenceImages?.adapter = ReferenceImagesAdapter(this, currentTask!!.fields.ref_images)
            }
        } else {
            findViewById<View>(R.id.rlDescription).visibility = View.GONE

        }
        // Each helper draws its own section from currentTask.
        setContactDetailsVisibility()
        setNotesAndBarCodes()
        setImages()
        showCustomFields()
        showSignature()
        setAppOptionalFields()
        updateMap()

        manageActionButtonsVisibility()
        setImages()
        setAutomaticBarcode()

        // Loading is done, so the progress bar, overlay, loading text and negative button are
        // hidden; the timer below may show the negative button again.
        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText)

        // Button and slider labels come from the next status that each action would move the task
        // to.
        tvPositiveAction!!.text = Restring.getString(this, currentTask!!.getNextPositiveStatus().activeResourceId)
        btnNegativeAction!!.text = Restring.getString(this, currentTask!!.getNextNegativeStatus().activeResourceId)

        tvPositiveSlider!!.text = Restring.getString(this, currentTask!!.getNextPositiveStatus().activeResourceId)
        tvNegativeSlider!!.text = Restring.getString(this, currentTask!!.getNextNegativeStatus().activeResourceId)

        manageNegativeButtonsVisibility(rlMoreOptions)
        // Runs once for one second; the 500 ms ticks do nothing, and only onFinish acts.
        object : CountDownTimer(1000, 500) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                if (!previewSeen)
                    showNegativeButton()
            }
        }.start()
        setImages()

        // Completed tasks have no navigation, so that block is hidden for them and shown for all
        // others.
        findViewById<View>(R.id.rlNavigation).visibility = if (currentTask!!.isCompleted) View.GONE else View.VISIBLE
        findViewById<View>(iAddress).isEnabled = !currentTask!!.isCompleted
    }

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

    /**
     * Non-null means a signature counts as captured, which decides whether a completed task shows
     * its signature section and whether an in-progress task shows the signature "required" label.
     */
    internal var signatureInsertedId: String? = null
    /**
     * Its size plays the same role for images that the child counts of llNotes and llBarcode play
     * for notes and barcodes.
     */
    internal var addImageItems: ArrayList<AddImageItem> = ArrayList()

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

    /**
     * When non-null, the message button opens an in-app chat through HippoConfig instead of the
     * device messaging app.
     */
    private var hippoChatByUniqueIdAttributes: ChatByUniqueIdAttributes? = null
    private fun setContactDetailsVisibility() {
        val hasPhone: Boolean = when (currentTask!!.taskStatus) {
            ACCEPTED, STARTED, ARRIVED -> !Utils.isEmpty(currentTask!!.phoneNumber)
            else -> false
        }
        rlCall!!.visibility = if (hasPhone) View.VISIBLE else View.GONE

        val isHippoChannelExistForOrder = ((getFleetInfo() != null && getFleetInfo()!!.isHippoChatEnable
                && currentTask!!.isAdminTask
                && (currentTask!!.created_by != null && (currentTask!!.created_by?.toInt() == 4 || currentTask!!.created_by?.toInt() == 7))))

        rlMessage!!.visibility = if (when (currentTask!!.taskStatus) {
                    ACCEPTED, STARTED, ARRIVED -> (getFleetInfo() != null && getFleetInfo()!!.isPeerToPeerChatEnabled && (isHippoChannelExistForOrder
                            || !currentTask!!.hasMasking() && hasPhone))
                    else -> false
                }) {
            View.VISIBLE
        } else View.GONE
        if(rlMessage!!.visibility == View.VISIBLE && isHippoChannelExistForOrder){

            hippoChatByUniqueIdAttributes = getChatByUniqueIdAttributes()
            if(hippoChatByUniqueIdAttributes != null && NetworkUtils.isDeviceOnline(this)){
                HippoConfig.getInstance().fetchUnreadCountForRequest(hippoChatByUniqueIdAttributes, object : UnreadCountFor{
                    override fun unreadCountFor(error: HippoError?, count: Int) {
                    }

                })
            }
        }
        rlCall!!.isEnabled = hasPhone
        rlMessage!!.isEnabled = hasPhone
    }

    fun checkTransactionIDExist(message: JSONObject?) {
        if (message != null) {
            HippoConfig.getInstance().setUpdatedChannelForCount(message)
        }

    }
    private fun getChatByUniqueIdAttributes(): ChatByUniqueIdAttributes?{
        val tags = ArrayList<String>()
        tags.add("Customer Support")
        tags.add("Obvalin")
        val builder : ChatByUniqueIdAttributes.Builder = ChatByUniqueIdAttributes.Builder()
        var transactionId = ""
        var channelName: String? = ""
        val otherUserUniqueKeys = java.util.ArrayList<String>()
        when (currentTask!!.created_by?.toInt()) {
            4 -> {
                transactionId = currentTask!!.job_id
                channelName = currentTask!!.job_id
                otherUserUniqueKeys.add("cust" + currentTask!!.order_id )
            }
            7 -> {
                try {
                    transactionId ="${currentTask!!.order_id.split("-")[1].split(",")[0]}_driver${Utils.toInt(getFleetInfo()!!.fleet_id)}"
                    channelName = "#" + transactionId
                    otherUserUniqueKeys.add("" + currentTask!!.fields.extras.jobAdditionalInfo.yeloCustomerId)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
        }

        return builder.setTransactionId(transactionId)
            .setUserUniqueKey("driver" + Utils.toInt(getFleetInfo()!!.fleet_id))
            .setOtherUserUniqueKeys(otherUserUniqueKeys)
            .setChannelName(channelName)
            .setTags(tags)
            .build()
    }

    private fun showNegativeButton() {
        if (rlMoreOptions!!.visibility == View.VISIBLE && Prefs.with(this).getInt("cancel_count", 0) < 10) {
            manageNegativeActionUI()
            previewSeen = true
            val currentCount = Prefs.with(this).getInt("cancel_count", 0)
            Prefs.with(this).save("cancel_count", currentCount + 1)
            Log.e("CurrentCount", "" + currentCount)
            object : CountDownTimer(1500, 100) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    if (vOverlay!!.visibility == View.VISIBLE) {
                        manageNegativeActionUI()
                    }
                }
            }.start()
        }
    }

    private fun manageNegativeButtonsVisibility(rlNegativeAction: View?) {
        if (isFinishing) {
            return
        }

        if (currentTask!!.taskStatus == ASSIGNED) {
            val isVisible = currentTask!!.acceptOptionalFieldValue == 1 ||
                    currentTask!!.nextPositiveStatus == STARTED && !currentTask!!.isHideCancelOption
            rlNegativeAction!!.visibility = if (isVisible) View.VISIBLE else View.GONE
            slider.progress = if (isVisible) 50 else 5
            slider.thumb = ContextCompat.getDrawable(this,if (isVisible) R.mipmap.start_ride else R.drawable.ic_only_positive_thumb )
            tvPositiveSlider!!.setPadding(0, 0, if (isVisible) Utils.dpToPx(this, 40f) else 0, 0)
            tvPositiveSlider!!.gravity = if (isVisible) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.CENTER
            rlShimmerSlider!!.setPadding(Utils.dpToPx(this, if (isVisible) 0f else 33f), 0, 0, 0)
        }else if (currentTask!!.isEditable) {
            rlNegativeAction!!.visibility = if (currentTask!!.isHideFailedOption) View.GONE else View.VISIBLE
            slider.progress = if (currentTask!!.isHideFailedOption) 5 else 50
            slider.thumb = ContextCompat.getDrawable(this,if (currentTask!!.isHideFailedOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride )
            tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideFailedOption) 0 else Utils.dpToPx(this, 40f), 0)
            tvPositiveSlider!!.gravity = if (currentTask!!.isHideFailedOption) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
            rlShimmerSlider!!.setPadding(Utils.dpToPx(this, if (currentTask!!.isHideFailedOption) 33f else 0f), 0, 0, 0)
        } else {
            if (currentTask!!.isCompleted){
                rlNegativeAction!!.visibility = View.GONE
            } else {
                rlShimmerSlider!!.setPadding(Utils.dpToPx(this, if (currentTask!!.isHideCancelOption) 33f else 0f), 0, 0, 0)
                rlNegativeAction!!.visibility = if (currentTask!!.isHideCancelOption) View.GONE else View.VISIBLE
                slider.progress = if (currentTask!!.isHideCancelOption) 5 else 50
                slider.thumb = ContextCompat.getDrawable(this,if (currentTask!!.isHideCancelOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride )
                tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideCancelOption) 0 else Utils.dpToPx(this,
                        40f), 0)
                tvPositiveSlider!!.gravity = if (currentTask!!.isHideCancelOption) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
            }
        }
    }

    /*
     * Shows one task over a map with a bottom sheet, rebuilding the sheet's sections from the task.
     * Custom field views come from the task's custom fields. Notes, barcodes, images and the signature
     * come from its task_history. Bottom sheet state changes move and toggle the floating buttons and
     * the minimized address row, and may place the task location once the map is ready. The build
     * methods dereference currentTask and the layout fields with !!, so those must be assigned before
     * the methods run. setImages fills addImageItems before it calls showImages.
     */

    internal var addImagesAdapter: AddedImagesAdapter? = null
    /**
     * Checked on collapse so that setTaskLocation is attempted only while this is false.
     */
    private var isSetTaskLocation = false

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
                    val currentLocationParams = fabCurrentLocation.layoutParams as CoordinatorLayout.LayoutParams
                    currentLocationParams.setMargins(Utils.dpToPx(this, 28f), 0, 0, Utils.dpToPx(this, fabNavigationMarginTop.toFloat()))
                    fabCurrentLocation.layoutParams = currentLocationParams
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

    internal var signatureBitmap: Bitmap? = null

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
     * Null until onMapReady, and the collapsed-state location placing checks for that.
     */
    private var googleMap: GoogleMap? = null

    /*
     * Shows one task on a Google map under a bottom sheet and handles every click on the screen.
     * updateMap themes the map and the header views from the app's map style and turns on the
     * my-location layer only when a location permission is held. setTaskLocation redraws the route and
     * the task marker, and moveMapCameraPosition frames the camera, either around both points or on
     * the task alone. onClick routes clicks by view id, mixing layout resource ids with small integer
     * ids given to generated views. googleMap and currentTask must both be set before setTaskLocation
     * runs, since it dereferences them with !!.
     */

    /**
     * Starts false. Camera moves are animated until the first bounds fit finishes its animation
     * and sets it true; after that, camera updates jump with moveCamera.
     */
    private var noZoom: Boolean = false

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

    /*
     * Shows one task's details and lets the user act on it through a popup menu, a PDF export,
     * related-task navigation, an earnings screen and a masked call. Most methods read currentTask
     * with !!, so it must be set before any of them runs. openEarningsActivity and the related-task
     * paths replace currentTask, and the local switch and the earnings screen also copy it into
     * appManager.currentTask. Related tasks are cached in parentTasksList, whose entries are
     * overwritten in place when newer copies arrive. Server calls are asynchronous, and their success
     * callbacks change what is on screen.
     */

    /**
     * Keeps the task that was on screen before openEarningsActivity replaced currentTask with the
     * next task.
     */
    private var lastTask: Task? = null
    // Set once any image is uploaded or cached, to signal that related task data changed.
    internal var reloadRelatedTask: Boolean = false


    /**
     * Shows a popup menu of task options.
     * Different options are displayed based on current job status.
     */
    private fun openTaskOptions() {
        // The popup is anchored to vHiddenView and aligned with Gravity.END, so its position
        // depends on that view, not on the view that was tapped.
        val view = findViewById<View>(R.id.vHiddenView)
        val popup = PopupMenu(this@TaskDetailsActivity, view, Gravity.END, 0, R.style.appPopupMenu)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.menu_task, popup.menu)
        popup.setOnMenuItemClickListener(this@TaskDetailsActivity)
        popup.show()
        // The related-task item is shown only when related_job_type is not the SINGLE value.
        popup.menu.findItem(R.id.menu_related_task).isVisible = currentTask!!.related_job_type != Constants.RelatedTaskType.SINGLE.value

        // The English word for task in the label is treated as a regex pattern and replaced by the
        // fleet's own term from callTaskas.
        popup.menu.findItem(R.id.menu_export_task).title = Restring.getString(this@TaskDetailsActivity, R.string.export_task).replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this@TaskDetailsActivity))
        // Hidden only for completed tasks that are neither failed nor canceled
        if (AccessControl.isUpdateTask(this@TaskDetailsActivity) && (currentTask!!.taskStatus.value == Constants.TaskStatus.FAILED.value || currentTask!!.taskStatus.value == Constants.TaskStatus.CANCELED.value || !currentTask!!.isCompleted)) {
            popup.menu.findItem(R.id.menu_edit_task).isVisible = true
            popup.menu.findItem(R.id.menu_edit_task).title = Restring.getString(this@TaskDetailsActivity, R.string.edit_task_menu).replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this@TaskDetailsActivity))
        } else {
            popup.menu.findItem(R.id.menu_edit_task).isVisible = false
        }

        val changeJobStatus = popup.menu.findItem(R.id.menu_change_status)
        // Follows the same status rule as the edit item, but it is gated by the change-job-status
        // permission instead of the update permission.
        changeJobStatus.isVisible = AccessControl.isChangeJobStatus(this@TaskDetailsActivity) && (currentTask!!.taskStatus.value == Constants.TaskStatus.FAILED.value || currentTask!!.taskStatus.value == Constants.TaskStatus.CANCELED.value || !currentTask!!.isCompleted)

        // For related_job_type 3 in English, the label is built as the go-to-related text, then
        // the custom task term lowercased in the app's language locale, then the plural suffix;
        // every other case uses the task's own relatedTaskText resource.
        val relatedJobText = if (currentTask!!.related_job_type == 3 && appManager.isEnglishLanguage(this@TaskDetailsActivity)) {
            Restring.getString(this@TaskDetailsActivity, R.string.go_to_related) + " " + appManager.callTaskas(this@TaskDetailsActivity).toLowerCase(Locale(appManager.getLanguage(this@TaskDetailsActivity))) + Restring.getString(this@TaskDetailsActivity, R.string.s_word)
        } else {
            Restring.getString(this@TaskDetailsActivity, currentTask!!.relatedTaskText)
        }
        popup.menu.findItem(R.id.menu_related_task).title = relatedJobText
    }

    private fun apiExportJob() {
        // Export stops when this check returns false; 10 is the request code for the permission
        // result, and the user has to start the export again.
        if (!appManager.askUserToGrantPermission(this@TaskDetailsActivity, Manifest.permission.READ_EXTERNAL_STORAGE, Restring.getString(this@TaskDetailsActivity, R.string.please_grant_permission_to_storage), 10)) {
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.exportJobPdf(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    // commonResponse.data is used as the file link, and the download goes into
                    // directoryPath under the job_id.
                    Utils.snackBar(this@TaskDetailsActivity, getString(R.string.file_downloading), 1)
                    startService(DownloadService.getDownloadService(this@TaskDetailsActivity, commonResponse.data, directoryPath, currentTask!!.job_id))
                } catch (e: Exception) {
                    // If starting the download service throws, the same data is opened as a URL
                    // instead, so the user can still get the file.
                    Utils.redirectUserToUrl(this@TaskDetailsActivity, commonResponse.data)
                    e.printStackTrace()
                }
            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    /**
     * Builds a relative path that begins with a separator, such as /<app name>/<documents
     * directory>.
     */
    private val directoryPath: String
        get() = File.separator + getString(R.string.app_name) + File.separator + Constants.FileType.DOCUMENTS.directory

    /**
     * Stops playback, fills the bundle from the task still on screen, then swaps in nextTask
     * (which may be null) and opens the earnings screen with request code 535.
     */
    private fun openEarningsActivity(changeRating: Boolean, nextTask: Task?) {
        stopPlayer()
        val bundle = Bundle()
        bundle.putString("show_details", "earning")
        bundle.putBoolean("change_rating", changeRating)
        bundle.putParcelable(FleetInfo::class.java.name, getFleetInfo())
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("job_id", currentTask!!.job_id)
        bundle.putBoolean("is_rating_and_comment_enable", currentTask!!.isRatingAndCommentEnable)
        bundle.putFloat("customer_rating", currentTask!!.customer_rating)
        bundle.putBoolean("is_next_task_available", nextTask != null)
        bundle.putBoolean("is_admin_task", currentTask!!.isAdminTask)
        // This must come after the bundle is filled, because every bundle value reads currentTask
        // before it is replaced.
        lastTask = currentTask
        currentTask = nextTask
        appManager.currentTask = currentTask
        Transition.transitForResult(this@TaskDetailsActivity, TaskEarningDetailsActivity::class.java, 535, bundle)
    }

    /**
     * Tells whether currentJob is the task that may be worked on now. Routed tasks and a null or
     * empty list always pass. Otherwise the first incomplete task of the same kind (delivery or
     * non-delivery) in list order must match by job_id, ignoring case. Example: list [pickup A
     * done, pickup B open, delivery C open] gives true for B and false for any other pickup. If no
     * task of that kind is incomplete, the result is false.
     */
    fun isTaskEditable(currentJob: Task?, jobList: ArrayList<Task>?): Boolean {
        // currentJob must be non-null, because !! throws here before any list check.
        if (currentJob!!.isRoutedTask) {
            return true
        }
        if (jobList == null || jobList.isEmpty()) return true
        if (currentJob.taskType == Constants.TaskType.DELIVERY) {
            for (iJob in jobList) {
                if (iJob.taskType == Constants.TaskType.DELIVERY && !iJob.isCompleted) {
                    return iJob.job_id.equals(currentJob.job_id, true)
                }
            }
        } else {
            for (iJob in jobList) {
                if (iJob.taskType != Constants.TaskType.DELIVERY && !iJob.isCompleted) {
                    return iJob.job_id.equals(currentJob.job_id, true)
                }
            }
        }
        return false
    }

    /**
     * Opens the related task list when there are more than two related tasks,
     * otherwise switches this screen to the other related task.
     */
    private fun renderRelatedTask() {
        // With more than two related tasks, the latest copy of currentTask is written into the
        // cached list and the list screen opens with request code 531.
        if (currentTask!!.related_job_count > 2) {
            for (task in parentTasksList!!) {
                if (task.job_id.equals(currentTask!!.job_id, true)) {
                    parentTasksList!![parentTasksList!!.indexOf(task)] = currentTask!!
                    break
                }
            }
            val bundle = Bundle()
            bundle.putBoolean("reload_related_task", reloadRelatedTask)
            bundle.putString("job_id", currentTask!!.job_id)
            appManager.currentTask = currentTask
            Transition.transitForResult(this@TaskDetailsActivity, RelatedTaskActivity::class.java, 531, bundle)
        } else {
            // With exactly two cached tasks and no reload flag, the screen switches locally to the
            // other task; in every other case the tasks are fetched from the server.
            if (reloadRelatedTask || parentTasksList!!.size != 2) {
                getRelatedTask()
            } else {

                for (task in parentTasksList!!) {
                    if (!task.job_id.equals(currentTask!!.job_id, true)) {
                        // getFleetInfo() must be non-null here, because !! throws otherwise.
                        if (getFleetInfo()!!.isSequentialTask) {
                            isTaskEditable = isTaskEditable(task, parentTasksList)
                        }
                        currentTask = task
                        appManager.currentTask = currentTask
                        render()
                        break
                    }
                }

            }
        }

        // Expands the bottom sheet after 300 ms on every path, even while a fetch is still
        // running; the 100 ms ticks do nothing.
        object : CountDownTimer(300, 100) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }.start()
    }

    /**
     * This method will get the next job
     * from the server.
     */
    private fun getRelatedTask() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                .add("pickup_delivery_relationship", currentTask?.pickupDeliveryRelationship)
                .add("job_id", currentTask!!.job_id)
                .build()

        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getRelatedTask(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    // The response is parsed as an array of tasks; a parse failure is caught below
                    // and shown as a snackbar.
                    val task = commonResponse.toResponseModel(Array<Task>::class.java)
                    val relatedTaskList = ArrayList(listOf(*task))
                    // Shows the first returned task whose job_id is not exactly equal to the
                    // current one. Before that, any cached entries with the same job_id, ignoring
                    // case, are replaced by it. Example: a response [X (current), Y, Z] skips X,
                    // refreshes and shows Y, and leaves Z untouched.
                    for (relatedTask in relatedTaskList) {
                        if (currentTask!!.job_id == relatedTask.job_id) {
                            continue
                        }
                        if (parentTasksList != null && !parentTasksList!!.isEmpty()) {
                            for (i in parentTasksList!!.indices) {
                                if (parentTasksList!![i].job_id.equals(relatedTask.job_id, true)) {
                                    parentTasksList!![i] = relatedTask
                                }
                            }
                        }
                        if (getFleetInfo()!!.isSequentialTask) {
                            isTaskEditable = isTaskEditable(relatedTask, parentTasksList)
                        }
                        currentTask = relatedTask
                        render()
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val view = window.decorView.findViewById<View>(android.R.id.content)
                    Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_parse_response), view, 0)
                }

            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    private fun callMe() {
        val message = Restring.getString(this@TaskDetailsActivity, R.string.mask_call_message)
        // The alert appears before the request is sent, and nothing else is shown on success or
        // failure.
        showAlert(message)
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.makeMaskCall(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {

            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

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

    /**
     * Created on the first gallery result and then reused.
     */
    var imageUtils: ImageUtils? = null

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
        // An earlier upload's rollback shifts both lists, so the callbacks find the positions again
        // from the history entry.
        val history = currentTask!!.task_history!![historyPosition]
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
                    apiImageAppOptionField(imagePositionOf(history), currentTask!!.task_history!!.indexOf(history), url, caption)
                }

                override fun onError(error: String) {
                    // Caching is checked again on error, so a failed upload can still be cached
                    // instead of lost.
                    if (AppManager.getInstance().isCachingRequiredForTask(this@TaskDetailsActivity)) {
                        cacheImageAppOptionalField(imagePositionOf(history), currentTask!!.task_history!!.indexOf(history), path, caption)
                    } else {
                        Utils.snackBar(this@TaskDetailsActivity,
                                Utils.assign(error, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_upload_image)),
                                window.decorView.findViewById(android.R.id.content), 2)
                        // Rollback removes the image item and its history entry.
                        if (Utils.hasData(addImageItems))
                            addImageItems.removeAt(imagePositionOf(history))

                        addImagesAdapter?.notifyDataSetChanged()
                        itemAdded("image_deleted")
                        if (currentTask != null && Utils.hasData(currentTask!!.task_history))
                            currentTask!!.task_history!!.remove(history)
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
                .enqueue(ImageAppOptionFieldResolver(this, imagePosition, historyPosition, Utils.assign(path), Utils.assign(caption), this, false, true))
    }

    /**
     * addImageItems lists the history's "image_added" entries in order.
     */
    internal fun imagePositionOf(history: TaskHistory) = currentTask!!.task_history.filter { it.type == "image_added" }.indexOf(history)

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

    // Handles the activity results: it receives custom field, image, document and barcode data,
    // updates the current task, and moves on to the next job or leaves the screen. It also adds
    // barcodes to the view.

    /**
     * Holds the index of the tapped barcode view inside llBarcode. It is -1 if that view is not a
     * direct child.
     */
    private var appOtionalFieldBarCodePosition: Int = 0
    /**
     * Reason handed to changeTaskStatus after a matching delivery scan. It is cleared to an empty
     * string once used or verified.
     */
    private var barcodeReason: String? = null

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
                            Handler().post(GalleryImageCopyRunnable(this@TaskDetailsActivity, customFieldImageView, data))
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
                    Handler().post(ImageUriCopyRunnable(this@TaskDetailsActivity, data))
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
                            return DocumentUtils.getFilePath(this@TaskDetailsActivity, uri[0])
                        }

                        override fun onProgressUpdate(vararg values: Int?) {
                            super.onProgressUpdate(*values)
                        }

                        override fun onPostExecute(path: String?) {
                            ProgressDialog.dismiss()
                            // A path is accepted only when it is non-empty, has a known MIME type
                            // and that type is on the list: PDF, CSV under two names, Word,
                            // PowerPoint and Excel in both legacy and OOXML forms, or plain text.
                            // For example, a path typed image/png, an empty path or an unknown
                            // type gets the unsupported-document dialog.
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
                                        .listener(NoActionAlertListener())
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
                                    .listener(NoActionAlertListener())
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
                                addBarcode(result.contents)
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

    /**
     * The latest signature file. saveUserSignature sets it for new signatures, and showSignature
     * sets it for existing local files. The upload, cache and history steps all read its path.
     */
    private var acknowledgementImage: File? = null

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
     * uploaded URL and the current latitude and longitude. UpdateSignatureOptionalFieldResolver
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
                .enqueue(UpdateSignatureOptionalFieldResolver(this@TaskDetailsActivity, uniqueId, this@TaskDetailsActivity, false, true))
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
                .enqueue(SignatureOptionalFieldResolver(this@TaskDetailsActivity, uniqueId, this@TaskDetailsActivity, false, true))
    }


    /**
     * Appends an added-type history entry whose description is the local file path, then replaces
     * the pad with the image preview. insertedId is the server id, or empty when cached.
     */
    internal fun addSignature(insertedId: String?) {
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
    internal fun updateSignature(insertedId: String?) {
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
            PicassoUtils.loadImage(loadImage, imgSignature, SignatureImageCallback(this, loadImage))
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
        selectedCustomField = customFieldViewPosition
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
                            getCustomFieldBarcode()?.addBarcodeManually()
                        }
                    }
                })
                .build().show()
    }


    /**
     * Forwards removal of the image at position to the image field view, if one is set.
     */
    override fun deleteCustomFieldImage(position: Int) {
        getCustomFieldImageView()?.deleteImage(position)
    }


    /*
     * Gates a driver's request to move a task to its next positive or negative status from the detail
     * screen. resolveAction is the entry point: it stops playback, logs the choice, then runs the
     * checks for the target status. A start transition checks custom fields flagged as before-start,
     * and a completion checks uploads, mandatory notes, barcodes, images, signature and the remaining
     * custom fields. checkFieldsRequired and checkConditionalFieldsRequired add the labels of failing
     * fields to a shared list and pass a flag along. Any failure shows a dialog or snackbar and resets
     * the sliders; otherwise an optional confirmation leads to performChangeTaskStatusAction.
     */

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
        var textNoteCount = 0
        var imageCount = 0
        var barcodeCount = 0
        // Counting the notes, images and barcodes added to the task history
        for (taskHistory in currentTask!!.task_history) when (taskHistory.type) {
            "text_added",
            "text_updated" -> textNoteCount++
            "image_added" -> imageCount++
            "barcode_added",
            "barcode_updated" -> barcodeCount++
        }
        // The task cannot be completed while an upload is still in progress
        if (isAppOptionalImageUploading() || isAudioUploading() || isDocumentUploading() || isCustomFieldImageUploading()) {
            return false
        }
        // An optional item is satisfied unless it is configured, mandatory and has no history
        // entries. For example, a mandatory notes field with one text_updated entry passes.
        val isTextNoteInsertion = if (currentTask!!.hasAppOptionalField("notes"))
            !(currentTask!!.getAppOptionalField("notes")!!.isMandatory && textNoteCount <= 0)
        else
            true

        val isBarcodeInserted = if (currentTask!!.hasAppOptionalField("barcode"))
            !(currentTask!!.getAppOptionalField("barcode")!!.isMandatory && barcodeCount <= 0)
        else
            true

        val isImageInserted = if (currentTask!!.hasAppOptionalField("images"))
            !(currentTask!!.getAppOptionalField("images")!!.isMandatory && imageCount <= 0)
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
        val isDocumentUploading = if (getCustomFieldDocumentView() != null) {
            getCustomFieldDocumentView()!!.getStatus() === Constants.ActionEvent.UPLOADING
        } else {
            false
        }
        if (isDocumentUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_document_text), 2)
            resetSliders()
        }
        return isDocumentUploading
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


    /*
     * Handles status changes for the open task. A negative action may first ask for a reason.
     * sendLocationAndChangeTaskStatus then either uploads stored location paths or goes straight to
     * performChangeTaskStatus. performChangeTaskStatus can hold the change behind a customer OTP
     * dialog, whose code checkOtp verifies with the server before changeTaskStatus runs.
     * checkSuccessfulRadius compares the device position with the task's radius; when the device is
     * out of range it shows a warning and resets the sliders. The methods share currentTask, the
     * cached fleetInfo, a single reusable otpDialog and the loading views switched by showLoading.
     */

    /**
     * Set to true as soon as sendLocationAndChangeTaskStatus begins, before the change has
     * finished.
     */
    private var isTaskStatusChanged: Boolean = false
    /**
     * onLocationChanged destroys this fetcher once a non-zero fix has been saved.
     */
    private var locationFetcher: LocationFetcher? = null
    /**
     * Created on first use in performChangeTaskStatus and reused after that; checkOtp hides it and
     * clears its entry.
     */
    var otpDialog: OtpDialog? = null

    /**
     * When the fleet has preset cancel reasons, hands off to the list dialog with the next
     * negative status; otherwise asks for free text. Both currentTask and fleet info must be
     * non-null here.
     */
    private fun addReasonDialog() {
        if (this.getFleetInfo()!!.cancel_reasons != null && this.getFleetInfo()!!.cancel_reasons.size > 0) {
            this.addReasonForUpdatingStatusDialog(this.currentTask!!.getNextNegativeStatus().value, true)
        } else {
            val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(Restring.getString(this, R.string.add_a_reason_text))
            val inflater: LayoutInflater = LayoutInflater.from(this)
            val dialogView = inflater.inflate(R.layout.text_inpu_password, window.decorView.rootView as ViewGroup, false)
            val input: EditText = dialogView.findViewById(R.id.input)
            input.setHint(Restring.getString(this, R.string.add_a_reason_text))
            builder.setView(dialogView)
            // The positive click is handled on the button itself so the dialog stays open on empty input
            builder.setPositiveButton(Restring.getString(this, R.string.submit), DialogInterface.OnClickListener { _, _ -> })
            // Discarding logs the cancelled event with the status label, then resets the sliders
            // so the action can be tried again.
            builder.setNegativeButton(Restring.getString(this, R.string.discard_text), DialogInterface.OnClickListener({ dialog, which ->
                    Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
                val params = Bundle()
                params.putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.getNextNegativeStatus().passiveResourceId))
                appManager.logFirebaseEvent("task_failed_reason_cancelled", params)
                dialog.cancel()
                this@TaskDetailsActivity.resetSliders()
    }))
            val dialog: android.app.AlertDialog = builder.create()
            dialog.show()
            // The dialog cannot be cancelled, so only Submit or Discard can close it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            input.requestFocus()
            // The button is looked up after show(), because AlertDialog creates its buttons only
            // when shown.
            val button: Button = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener(View.OnClickListener({
                // Trimming every char <= ' ' makes input of spaces or control characters count as
                // empty, so "   " becomes "" and shows the error.
                v ->  val reason: String = input.text.toString().trim { it <= ' ' }
        if (reason.isEmpty()) {
            input.error = Restring.getString(this@TaskDetailsActivity, R.string.please_add_text_to_proceed_text)
        } else {
            Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
            val params = Bundle()
            params.putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.getNextNegativeStatus().passiveResourceId))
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
    private fun sendLocationAndChangeTaskStatus(isPositive: Boolean, reason: String?) {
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
    fun performChangeTaskStatus(isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean,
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
                            override fun onOtpSuccess(task: Task?) {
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
    fun checkOtp(otp: String, isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean,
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
            val distanceInMetersByLastGoodFix = MapUtils.distanceInMeters(pickupLatLng, LocationUtils.getLastGoodLatLng(this))
            if (AppManager.getInstance().getLocationMode(this) == Constants.LocationMode.FOREGROUND_MODE) {
                if (distanceInMetersByGoogleApi < successfulRadius) {
                    return true
                }
            } else {
                if (distanceInMetersByLastGoodFix < successfulRadius) {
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




    /*
     * Handles the task details screen's job status changes and its loading of tasks. changeTaskStatus
     * runs a series of guards: the in-progress flag, pending pickups, barcode scanning and the success
     * radius. It then either records the change offline through isCachingRequired or sends it to the
     * server, with changed custom fields gathered by getUpdatableCustomFields and addFieldsToArray.
     * isStatusChangeInProgress is the shared flag that stops overlapping changes. Tasks load from the
     * local Realm copy or from the server into currentTask, and updateCurrentTask copies currentTask
     * back into parentTasksList.
     */

    /**
     * isPositive picks the target status, nextPositiveStatus or nextNegativeStatus. When
     * errorInLocationUpdate is true, no request is sent; the user is instead asked to proceed
     * without a location or to retry sending it.
     */
    private fun changeTaskStatus(isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean) {
        if (isStatusChangeInProgress) {
            return
        }
        isStatusChangeInProgress = true
        if (!errorInLocationUpdate) {

            // For example, when isPositive is true and nextPositiveStatus is SUCCESSFUL, status
            // becomes SUCCESSFUL.value and the barcode and radius checks below apply.
            val status = (if (isPositive) currentTask!!.nextPositiveStatus else currentTask!!.nextNegativeStatus).value

            // While isPickupAvailable returns true, every status except ACCEPTED stops here, so
            // accepting the task is still allowed.
            if (status != TaskStatus.ACCEPTED.value && isPickupAvailable) {
                isStatusChangeInProgress = false
                return
            }

            // A status of -1 hides the loader, resets the sliders and hides the positive action
            // layout and the slider layout.
            if (status == -1) {
                showLoading(false)
                resetSliders()
                isStatusChangeInProgress = false
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider)
            }
            if (status == TaskStatus.ACCEPTED.value) {
                taskDeleted = true
            }

            if (showHitsProgressError()) {
                return
            }

            // The barcode has to be scanned before the task can be marked successful
            if (!Utils.isEmpty(currentTask!!.barcode) && !currentTask!!.isBarcodeVerified && isPositive
                    && currentTask!!.nextPositiveStatus.value == TaskStatus.SUCCESSFUL.value
                    && getFleetInfo()!!.automatic_barcode
                    && currentTask!!.fields.verify_barcode_at_delivery) {
                // The flag is cleared before the scanner opens so that the check at the top lets a
                // later call through.
                barcodeReason = reason
                isStatusChangeInProgress = false
                // ZXing returns the scan result to this activity under request code 555; the scan
                // uses CustomScannerActivity and does not lock orientation.
                IntentIntegrator(this)
                        .setRequestCode(555)
                        .setOrientationLocked(false)
                        .setCaptureActivity(CustomScannerActivity::class.java)
                        .initiateScan()
                return
            }

            if (status == TaskStatus.SUCCESSFUL.value && !checkSuccessfulRadius()) {
                return
            }

            // A change handled offline (kept, or sent by a sync) ends here, without the server
            // request.
            if (isCachingRequired(status, isPositive, reason)) {
                if (currentTask!!.isAdminTask) {
                    // For an on-demand fleet whose OTP check is not tied to STARTED, with no other
                    // task in progress and a start as the next status, the start is performed at
                    // once with an empty reason.
                    if (getFleetInfo() != null && getFleetInfo()!!.isOnDemand && fleetInfo!!.verify_otp_before_job_status != TaskStatus.STARTED.value && !isAnyTaskInProgress && currentTask!!.isNextStatusIsStart) {
                        performChangeTaskStatus(true, "", false)
                    } else {
                        isStatusChangeInProgress = false
                    }
                }
                return
            }


            // custom_fields is null when no field needs sending. The latitude and longitude are
            // the last values stored by LocationUtils.
            val params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", status)
                    .add("job_id", currentTask!!.job_id)
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(status))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build()
            keepStatusChange = { isCachingRequired(status, isPositive, reason) }
            val apiInterface = RestClient.getApiInterface(this)
            apiInterface.changeJobStatus(params.map).enqueue(ChangeTaskStatusResolver(this, status, isPositive, this))
        } else {
            // The flag is cleared first because Proceed calls changeTaskStatus again, and that
            // call must get past the in-progress check.
            isStatusChangeInProgress = false
            val message = Restring.getString(this, R.string.task_without_location)
                    .replace(getString(R.string.task_en), appManager.callTaskas(this))
            val dialog = OptionsDialog.Builder(this)
                    .message(message)
                    .positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text))
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            changeTaskStatus(isPositive, reason, false)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            sendLocationAndChangeTaskStatus(isPositive, reason)
                        }
                    })
                    .build()
            dialog.show()

            // Logs an api_failure event that names update_fleet_location as the failing call.
            val bundle = Bundle()
            bundle.putString("api", "update_fleet_location")
            appManager.logFirebaseEvent("api_failure", bundle)
        }
    }





    /**
     * Keeps the change whose request failed for want of a network, as isCachingRequired keeps one
     * made offline.
     */
    private var keepStatusChange: (() -> Boolean)? = null

    internal fun onFailureToUpdateTask() {
        keepStatusChange?.invoke()
    }

    /**
     * Returns true when the change was handled without this request, either written to Realm as a
     * pending action or passed to a pending sync. A false result tells changeTaskStatus to contact
     * the server.
     */
    private fun isCachingRequired(status: Int, isPositive: Boolean, reason: String?): Boolean {
        if (appManager.isCachingEnable(this)) {
            if (appManager.isCachingRequiredForTask(this)) {
                isStatusChangeInProgress = false
                // When a delivery is started before its linked pickup is completed, the screen
                // renders and the user is sent to the pickup; no status is written.
                if (currentTask!!.hasPickup() && status == TaskStatus.STARTED.value) {
                    val pickupTask: Task? = getPickupTask(currentTask!!.pickupJobId)
                    if (pickupTask != null && !pickupTask.isCompleted) {
                        render()
                        askUserToGoToPickup(pickupTask)
                        return true
                    }
                }
                // Accept and decline spread to parentTasksList, which must not be null here. A
                // routed task updates only the tasks with the same route_id, compared without
                // case; any other task updates every task in the list.
                if (status == TaskStatus.ACCEPTED.value || status == TaskStatus.DECLINED.value) {
                    for (task in parentTasksList!!) {
                        if (currentTask!!.isRoutedTask) {
                            if (task.isRoutedTask && task.route_id.equals(currentTask!!.route_id, true)) {
                                task.job_status = status.toString() + ""
                                RealmOperations.updateTaskIfExist(this, task)
                            }
                        } else {
                            task.job_status = status.toString() + ""
                            RealmOperations.updateTaskIfExist(this, task)
                        }
                    }
                }
                // The status is stored as its decimal string, the task is saved, and a pending
                // action with job id, status and reason is queued for later sync before the screen
                // updates.
                currentTask!!.job_status = status.toString() + ""
                RealmOperations.updateRealmDatabase(this, currentTask)
                RealmOperations.insertPendingAction(this, currentTask!!.job_id, status, reason)
                updateTask(status, isPositive)
                return true
            } else if (RealmOperations.isPending(this)) {
                isStatusChangeInProgress = false
                RealmOperations.syncPendingTask(this@TaskDetailsActivity, isPositive, reason)
                return true
            }
        }
        return false
    }

    /**
     * Only STARTED and SUCCESSFUL send fields. Fields marked isBeforeStart go with STARTED and all
     * others with SUCCESSFUL. So a changed field that is not before-start stays flagged through
     * STARTED and is sent at SUCCESSFUL.
     */
    private fun getUpdatableCustomFields(status: Int): JSONArray? {
        Log.e(TAG, "getUpdatableCustomFields")
        val customFieldArray = JSONArray()
        if (status == TaskStatus.SUCCESSFUL.value || status == TaskStatus.STARTED.value) {
            if (currentTask!!.hasCustomFields()) {
                for (customField in currentTask!!.fields.custom_field) {
                    if (customField.needsUpdate()) {
                        if ((status == TaskStatus.SUCCESSFUL.value && !customField.isBeforeStart) || (customField.isBeforeStart && status == TaskStatus.STARTED.value)) {
                            Utils.assign(customField.parentLabel, customField.label)
                            // The chosen value is written back to fleet_data and the update flag
                            // is cleared, so a field is sent once unless it is marked again.
                            val value = Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data))
                            val customFields = JSONObject()
                            customField.getParamsAccordingToLevel(customFields, value)
                            customField.fleet_data = value
                            customField.setNeedsUpdate(false)
                            customFieldArray.put(customFields)
                        }
                    }
                    // Conditional fields are walked even when they are not themselves flagged,
                    // because their child fields can hold changes.
                    if (customField.data_type == "Conditional-Dropdown" || customField.data_type == "Conditional-Checkbox") {
                        addFieldsToArray(status, customFieldArray, customField)
                    }

                }
            }
        }
        return if (customFieldArray.length() > 0) customFieldArray else null
    }

    /**
     * Runs only when the parent has fleet_data. It matches child items whose value equals that
     * fleet_data, ignoring case, and applies the same before-start rule, with the else branch
     * covering STARTED. It recurses into nested conditional fields, so nesting of any depth is
     * collected.
     */
    private fun addFieldsToArray(status: Int, customFieldArray: JSONArray, customField: CustomField) {
        if (Utils.hasData(customField.fleet_data)) {
            val size = customField.childItemList.size
            // The range 0..size - 1 is empty when size is 0, so no items are visited.
            for (i in 0..size - 1) {
                val item = customField.childItemList.get(i)
                if (item.value.equals(customField.fleet_data, true)) {
                    for (field in item.items) {
                        if (field.needsUpdate()) {

                            if (status == TaskStatus.SUCCESSFUL.value) {
                                if (!field.isBeforeStart) {
                                    Utils.assign(field.parentLabel, field.label)
                                    val value = Utils.assign(field.updatedValue, Utils.assign(field.fleet_data, field.data))
                                    val customFields = JSONObject()
                                    field.getParamsAccordingToLevel(customFields, value)
                                    field.fleet_data = value
                                    field.setNeedsUpdate(false)
                                    customFieldArray.put(customFields)
                                }
                            } else {
                                if (field.isBeforeStart) {
                                    Utils.assign(field.parentLabel, field.label)
                                    val value = Utils.assign(field.updatedValue, Utils.assign(field.fleet_data, field.data))
                                    val customFields = JSONObject()
                                    field.getParamsAccordingToLevel(customFields, value)
                                    field.fleet_data = value
                                    field.setNeedsUpdate(false)
                                    customFieldArray.put(customFields)
                                }
                            }
                        }
                        if (field.data_type == "Conditional-Dropdown" || field.data_type == "Conditional-Checkbox") {
                            addFieldsToArray(status, customFieldArray, field)
                        }
                    }
                }
            }
        }

    }


    /**
     * When caching is required, the task is read from the Realm record whose taskId matches; with
     * no record, a not-connected snackbar is shown. Otherwise the task is fetched from the server
     * and saved locally if it already exists there.
     */
    internal fun getTaskById(jobId: String) {
        Log.e(TAG, "getTaskById: $jobId")
        if (appManager.isCachingRequiredForTask(this)) {
            var cachedTaskJson: String
            val realmInstances = RealmOperations.getRealmInstance(this)
            val results = realmInstances.where(RealmTask::class.java)
                    .equalTo("taskId", jobId)
                    .findAll()

            if (results.size > 0) {

                try {
                    // The stored JSON is parsed before Gson reads it, so malformed JSON throws
                    // here, is printed, and leaves currentTask unchanged.
                    val taskJson = JSONObject(results[0]!!.task)
                    cachedTaskJson = taskJson.toString()
                    Log.i("realm task", "==" + results[0]!!.task)
                    val gson = Gson()
                    currentTask = gson.fromJson(cachedTaskJson, object : TypeToken<Task>() {}.type)
                    render()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0)
            }
        } else {

            val params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
                    .add("job_id", jobId)
                    .build()
            val apiInterface = RestClient.getApiInterface(this@TaskDetailsActivity)
            apiInterface.viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
                override fun success(commonResponse: CommonResponse) {
                    // Only the first returned task is used, and render runs even when none comes
                    // back.
                    val tasks = commonResponse.toResponseModel(Array<Task>::class.java)

                    if (tasks != null && tasks.isNotEmpty()) {
                        currentTask = tasks[0]
                        RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                        taskDeleted = true

                    }
                    render()
                }

                override fun failure(error: APIError<*>?) {

                }
            })

        }

    }

    /**
     * Always fetches from the server. If the fleet is in active-task mode and the task is
     * completed, the screen goes back without rendering; an empty result changes nothing.
     */
    private fun getTaskFromServer(jobId: String) {
        Log.e(TAG, "getTaskFromServer: $jobId")
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val tasks = commonResponse.toResponseModel(Array<Task>::class.java)

                if (tasks.isNotEmpty()) {
                    currentTask = tasks[0]
                    RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                    if (appManager.fleetInfo != null) {
                        if (appManager.fleetInfo.isActiveTask && currentTask!!.isCompleted) {
                            performBackAction(false)
                            return
                        }
                    }
                    render()
                }


            }

            override fun failure(error: APIError<*>?) {

            }
        })
    }


    /**
     * Replaces the first entry whose job_id matches with the currentTask object itself; nothing
     * happens when the list has no data.
     */
    private fun updateCurrentTask() {
        if (Utils.hasData(parentTasksList)) {
            val size = parentTasksList!!.size
            for (i in 0 until size) {
                if (parentTasksList!![i].job_id == currentTask!!.job_id) {
                    parentTasksList!![i] = currentTask!!
                    break
                }
            }
        }

    }

    /*
     * Shows one task's details and drives its status changes. updateTask applies a new status locally
     * and records it in the task's history. It then reports the status with the last known location
     * and picks what comes next: the next pending sibling task (same route for routed tasks), an
     * earnings screen, an invoice, re-rendering, or leaving. performBackAction is the single exit
     * path: it persists the task, stays put while work is in progress, and returns flags in the result
     * intent so the caller knows what to reload. Task notifications arrive through
     * onTaskStatusChanged, and onResume/onPause pair the download-complete receiver registration.
     */

    /**
     * Registered for download-complete broadcasts in onResume and unregistered in onPause; both
     * calls sit in try/catch so an unmatched register or unregister is only logged.
     */
    private val mFileDownloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Returned as reload_tasks_list. It is set when a pickup/delivery pair changes or any task
     * notification arrives.
     */
    private var reloadTasksList: Boolean = false
    internal var shouldAPiHit: Boolean = false

    /**
     * Applies intendedStatus to the current task, appends a state_changed history entry stamped
     * now, and reports the status with the last known location. It then chooses the follow-up. A
     * false isPositive marks the task deleted and leaves the screen instead of advancing.
     */
    internal fun updateTask(intendedStatus: Int, isPositive: Boolean) {
        dismissSnackbar()
        currentTask!!.job_status = "" + intendedStatus
        val taskHistory = TaskHistory()
        taskHistory.type = "state_changed"
        taskHistory.description = Restring.getString(this, currentTask!!.taskStatusDescription) + " " +
                Restring.getString(this, R.string.at_text)
        // The current time is formatted with a literal Z suffix and then passed through
        // convertToUTC for the history timestamp.
        val dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val formattedDate = DateUtils.getInstance().getFormattedDate(Date(), dateFormat)
        taskHistory.creation_datetime = DateUtils.getInstance().convertToUTC(formattedDate)
        getAppManager().updateTaskStatus(LocationUtils.getLastLatLng(this))

        currentTask!!.task_history.add(taskHistory)
        updateCurrentTask()
        getAppManager().setCurrentTask(currentTask)

        var mNextTask: Task? = null
        // Auto-advance applies only to a just-completed task with no filter active. Example:
        // parent list [A done, B pending, C pending] with non-routed current A gives pending [B,
        // C]; B's job_id differs from A's, so B is chosen.
        if (!isFilterAvailable && currentTask!!.isCompleted
            && parentTasksList != null && !parentTasksList!!.isEmpty()) {

            // This List contains all those task which are not completed.
            val mPendingTasks = ArrayList<Task>()
            for (task in parentTasksList!!) {
                if (!task.isCompleted) mPendingTasks.add(task)
            }
            for (i in mPendingTasks.indices) {
                val task = mPendingTasks[i]
                // A routed current task only advances to a pending routed task whose route_id
                // matches, ignoring case; non-routed pending tasks are skipped.
                if (currentTask!!.isRoutedTask) {
                    if (currentTask!!.route_id.equals(task.route_id, ignoreCase = true)
                            && task.isRoutedTask) {
                        mNextTask = task
                        break
                    }
                } else if (task.job_id != currentTask!!.job_id) {
                    mNextTask = task
                    break
                }
            }
        }

        if (!isPositive) {
            taskDeleted = true
        }
        // Completing one half of a pickup/delivery pair affects its partner, so the caller's list
        // must reload.
        if (currentTask!!.taskType == Constants.TaskType.PICK_UP && currentTask!!.hasDelivery()) {
            reloadTasksList = true
        } else if (currentTask!!.taskType == Constants.TaskType.DELIVERY && currentTask!!.hasPickup()) {
            reloadTasksList = true
        }
        if (isPositive) {
            if (mNextTask != null) {
                // The next task's status is changed directly only when all of these hold: OTP
                // verification is not tied to the started status, the next task is not a taxi
                // task, the fleet is on-demand, the next status is start, and isBeforeStartEnable
                // is false. Every other case goes through checkNextOption.
                if (fleetInfo!!.verify_otp_before_job_status != Constants.TaskStatus.STARTED.value && !mNextTask.isTaxiTask) {
                    if (getFleetInfo()!!.isOnDemand && mNextTask.isNextStatusIsStart && !isBeforeStartEnable(mNextTask)) {
                        changeTaskStatus(mNextTask)
                    } else {
                        checkNextOption(mNextTask)
                    }
                } else {
                    checkNextOption(mNextTask)
                }
                // The app manager's current task moves to the next task whichever branch ran.
                getAppManager().setCurrentTask(mNextTask)
            } else {
                checkNextOption(null)
            }
        } else {
            performBackAction(true, "", false)
        }
    }

    /**
     * For a non-routed delivery, finds the first unfinished pickup among the siblings and posts a
     * dialog offering to open it. It returns true as soon as one is found. The dialog is posted to
     * the UI thread, so the getter returns before the user answers.
     */
    private val isPickupAvailable: Boolean
        get() {
            if (!currentTask!!.isRoutedTask
                && parentTasksList != null && !parentTasksList!!.isEmpty()) {
                if (currentTask!!.taskType == Constants.TaskType.DELIVERY) {
                    for (pickupTask in parentTasksList!!) {
                        if (pickupTask.taskType == Constants.TaskType.PICK_UP && !pickupTask.isCompleted) {
                            runOnUiThread { askUserToGoToPickup(pickupTask) }
                            return true
                        }
                    }
                }
            }
            return false
        }

    /**
     * Priority order: earnings screen, then invoice, then the next task, then leaving if the
     * current task is completed, else re-rendering. The first two also receive nextTask.
     */
    internal fun checkNextOption(nextTask: Task?) {
        if (isOpenEarningScreen) {
            openEarningsActivity(true, nextTask)
        } else if (isInvoiceAvailable) {
            showInvoice(false, nextTask)
        } else if (nextTask != null) {
            openNextJob(nextTask)
        } else if (currentTask!!.isCompleted) {
            performBackAction(true, "", false)
        } else {
            render()
        }
    }

    /**
     * An invoice is shown only for a successful task that has one, while the device is online.
     */
    private val isInvoiceAvailable: Boolean
        get() {
            return (currentTask!!.isSuccessful && currentTask!!.hasInvoice(this)
                    && NetworkUtils.isDeviceOnline(this))
        }

    /**
     * True for a successful task when the earnings report has driver or customer formula fields,
     * or when rating and comments are enabled on an admin task and the device is online. Reading
     * this getter can rewrite the task's driver total from total_fields.
     */
    private val isOpenEarningScreen: Boolean
        get() {
            if (currentTask!!.isSuccessful) {
                if (jobEarningsReport != null && (jobEarningsReport!!.hasFormulaFields()
                            || jobEarningsReport!!.hasCustomerFormulaFields())) {
                    if (currentTask!!.driverJobTotal != null) {
                        currentTask!!.setDriver_job_total(jobEarningsReport!!.total_fields)
                    }
                    return true
                } else if (currentTask!!.isRatingAndCommentEnable
                        && currentTask!!.isAdminTask
                        && NetworkUtils.isDeviceOnline(this)) {
                    return true
                }
            }
            return false
        }

    /**
     * Scrolls to the top and swaps in the new task. The map is recentred only when the map is
     * ready, the location button is visible and the device is online; then the screen renders.
     */
    private fun openNextJob(mNextTask: Task) {
        vScrollTaskDetails!!.scrollTo(0, 0)
        currentTask = mNextTask
        isSetTaskLocation = false
        if (null != googleMap) {
            if (fabCurrentLocation.visibility == View.VISIBLE) {
                if (NetworkUtils.isDeviceOnline(this)) {
                    setTaskLocation()
                }
            }
        }
        render()
    }

    /**
     * Looks up cached RealmTask rows by taskId and uses only the first match. It parses that row's
     * stored JSON and converts it to a Task with Gson. It returns null when no row matches or
     * parsing throws.
     */
    private fun getPickupTask(pickupJobId: String?): Task? {
        val mRealm = RealmOperations.getRealmInstance(this)
        val pickupTaskDetails = mRealm.where(RealmTask::class.java).equalTo("taskId", pickupJobId).findAll()
        try {
            if (pickupTaskDetails.size > 0) {
                val task = pickupTaskDetails[0]!!.task
                val jsonObject = JSONObject(task)
                return Gson().fromJson<Task>(jsonObject.toString(), object : TypeToken<Task>() {

                }.type)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun askUserToGoToPickup(mPickupTask: Task) {
        val message = Restring.getString(this, R.string.pickup_not_completed) + " " +
                Restring.getString(this, R.string.first_text)
        OptionsDialog.Builder(this@TaskDetailsActivity)
                .message(message).positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    // Switches the screen to the pickup task instead of continuing with the
                    // delivery.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        currentTask = mPickupTask
                        render()
                    }

                    // Hides the loader and resets the sliders so the user can try the status
                    // change again.
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        showLoading(false)
                        resetSliders()
                    }
                })
                .build()
                .show()
    }

    /**
     * Consulted on every back navigation. It returns true (stay) while a status change or any
     * upload is in progress, or when showHitsProgressError reports. An open signature view is
     * closed instead of leaving, so the first back press only hides it. With no current task it
     * never blocks.
     */
    private val isRestrictBackScreen: Boolean
        get() {
            if (currentTask != null) {
                if (isStatusChangeInProgress) {
                    Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this, R.string.please_wait_text))
                    return true
                } else if (showHitsProgressError() || isAppOptionalImageUploading() || isAudioUploading()
                        || isDocumentUploading() || isCustomFieldImageUploading()) {
                    return true
                } else if (vSignatureView != null && vSignatureView!!.visibility == View.VISIBLE) {
                    hideSignatureView()
                    return true
                }
            }
            return false
        }

    /**
     * Hands the current task to RealmOperations before checking restrictions, so the save happens
     * even when leaving is refused. Any exception still finishes the activity.
     */
    fun performBackAction(isShowTransition: Boolean, message: String? = "", isJobStatusChanged: Boolean = false) {
        try {
            RealmOperations.updateTaskIfExist(this, currentTask)
            dismissSnackbar()
            if (isRestrictBackScreen) {
                return
            }
            Utils.hideSoftKeyboard(this@TaskDetailsActivity)
            val bundle = Bundle()
            bundle.putBoolean("reload_tasks_list", reloadTasksList)
            bundle.putBoolean("update_all_data", taskDeleted)
            bundle.putBoolean("is_task_status_changed", isTaskStatusChanged)
            bundle.putString("delete_message", message)
            bundle.putBoolean("should_api_hit", shouldAPiHit)
            // job_status_changed is added only on request and carries the same message as
            // delete_message.
            if (isJobStatusChanged) {
                bundle.putString("job_status_changed", message)
            }
            val intent = Intent()
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
            // For fleets with an active task, a missing or completed task exits through
            // Transition.exit after the result has already been set.
            if (getFleetInfo() != null && getFleetInfo()!!.isActiveTask) {
                if (currentTask == null) {
                    Transition.exit(this@TaskDetailsActivity)
                    return
                } else if (currentTask!!.isCompleted) {
                    Transition.exit(this@TaskDetailsActivity)
                    return
                }
            }
            if (isShowTransition) {
                supportFinishAfterTransition()
            } else {
                finish()
            }
        } catch (e: Exception) {
            supportFinishAfterTransition()
            e.printStackTrace()
        }

    }

    /**
     * Deletion always sets update_all_data before leaving with the given message.
     */
    override fun onTaskDeleted(message: String?) {
        taskDeleted = true
        performBackAction(true, message, false)
    }

    /**
     * reloadTasksList is set even when no bundle arrives. A notification for the shown task first
     * closes a table-items or checklist screen open on top. It then either leaves after a delay
     * for a deletion or refetches the task from the server. A notification for another job only
     * flags reloadRelatedTask.
     */
    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        reloadTasksList = true
        backpack ?: return
        val notification = backpack.getParcelable<AppNotification>(AppNotification::class.java.name)
        if (notification != null && notification.job_id == Utils.toInt(currentTask!!.job_id)) {
            if (getAppManager().activity is TableItemsActivity) {
                val activityTableItems = getAppManager().activity as TableItemsActivity
                activityTableItems.performBackAction()
            } else if (getAppManager().activity is CheckListActivity) {
                val activityCheckListActivity = getAppManager().activity as CheckListActivity
                activityCheckListActivity.performBackAction()
            }
            // Flag 4 marks a deleted task
            if (notification.flag == 4) {
                taskDeleted = true
                Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this, R.string.this_job_has_been_deleted), 0)
                // Waits 3000 ms with ignored ticks, giving the snackbar time to show before the
                // notification dialog is dismissed and the screen closes.
                object : CountDownTimer(3000, 1000) {
                    override fun onFinish() {
                        getAppManager().dismissNotificationDialog()
                        performBackAction(true, "", false)
                    }

                    override fun onTick(millisUntilFinished: Long) {

                    }
                }.start()
                return
            }
            getTaskFromServer(currentTask!!.job_id)
        } else {
            reloadRelatedTask = true
        }
    }

    /**
     * Stops audio playback, unregisters the download receiver and cancels any open OTP dialog
     * whenever the screen loses focus.
     */
    override fun onPause() {
        super.onPause()
        stopPlayer()
        try {
            unregisterReceiver(mFileDownloadReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        otpDialog?.onDialogCancel()
    }


    /**
     * Registration mirrors the unregister in onPause, so the receiver is active only while the
     * screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        try {
            registerReceiver(mFileDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /*
     * Shows a task's details with a map, a bottom sheet and a slider, and lets the agent change the
     * task's status. Dragging the slider calls onProgressChanged, which calls onSlide to preview the
     * next status. Releasing it calls onStopTrackingTouch, which snaps the slider and hands off to
     * onSlideCompleted: the ends call resolveAction and the middle calls resetSliders. The menu's
     * status list goes through updateJobStatus, which either asks for a reason or calls
     * apiUpdateJobStatus directly. currentTask is shared by nearly every method and must be set before
     * any slider, menu or item event arrives.
     */

    /**
     * Sent to the server only when apiUpdateJobStatus is called with withReason true, so it
     * must be filled before that call.
     */
    private var reason: String? = null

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

    /**
     * Called when the user starts dragging the seek bar.
     *
     * @param seekBar the seekBar being touched
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Method invoked when progress bar starts tracking
        setCurrentTouchedView(seekBar)
    }

    /**
     * The control the agent is swiping; it is let go when a status change fails.
     */
    private var currentTouchedView: View? = null

    internal fun setCurrentTouchedView(view: View?) {
        currentTouchedView?.isPressed = false
        currentTouchedView = view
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
     * withReason is true, and its value is read at call time. The callback receives the
     * selected status so it can act on the response.
     */
    private fun apiUpdateJobStatus(withReason: Boolean, selectedTaskStatus: Int) {
        val commonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_status", selectedTaskStatus)
            .add("job_id", currentTask!!.job_id)
        if (withReason) {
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

    /*
     * Drives the screen for one task: it collects a failure reason, advances the task to started
     * (through the API or a local pending-action cache), fetches invoice extras before opening the
     * invoice, and keeps custom-field views and location in step. The reason dialog passes its result
     * on to sendLocationAndChangeTaskStatus or apiUpdateJobStatus. changeTaskStatus always ends in
     * afterTaskStatusChanged, which writes the new status into Realm and parentTasksList and then
     * calls checkNextOption. showInvoice stores the fetched Extras on currentTask and then calls
     * openInvoiceActivity, which replaces currentTask with the next task. Most methods dereference
     * currentTask with !!, so it must be set before they run.
     */

    internal var disableSnackbar: Snackbar? = null

    /**
     * If the fleet has configured cancel reasons, this shows them as a radio list; otherwise it
     * shows a free-text dialog. In both cases the chosen text goes into reason. The slider path
     * then logs a Firebase event and calls sendLocationAndChangeTaskStatus(false, reason). The
     * other path calls apiUpdateJobStatus(true, selectedTaskStatus), and only that path uses
     * selectedTaskStatus.
     */
    private fun addReasonForUpdatingStatusDialog(selectedTaskStatus: Int, isSlider: Boolean) {
        val fleetInfo = appManager.getFleetInfo()
        val cancelReasons = fleetInfo.getCancel_reasons()
        // A null or empty list falls through to the free-text dialog below.
        if (cancelReasons != null && cancelReasons.isNotEmpty()) {
            val list = ArrayList<CancelReason>()
            var i = 0
            val length = cancelReasons.size
            while (i < length) {
                val reason = CancelReason()
                reason.setChecked(false)
                // Empty entries are dropped, so ["Damaged", "", "Late"] offers two options.
                // Whitespace-only entries are kept, because isNotEmpty does not trim.
                if (cancelReasons[i].isNotEmpty()) {
                    reason.setReason(cancelReasons[i])
                    list.add(reason)
                }
                i++
            }
            DialogWithListAndRadioButton.with(this@TaskDetailsActivity).show(Restring.getString(this@TaskDetailsActivity, R.string.reason), list, object : OnItemCheckedListener {
                override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
                    this@TaskDetailsActivity.reason = checkedItemText
                    if (isSlider) {//for slider
                        Bundle().apply {
                            putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
                            appManager.logFirebaseEvent("task_failed_reason_submitted", this)
                        }
                        sendLocationAndChangeTaskStatus(false, reason)
                    } else
                        apiUpdateJobStatus(true, selectedTaskStatus)
                }

                // Cancelling logs an event and resets the sliders, so the swipe does not stay
                // half-completed.
                override fun onCancel() {
                    Bundle().apply {
                        putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
                        appManager.logFirebaseEvent("task_failed_reason_cancelled", this)
                    }
                    resetSliders()
                }
            })
            // Returning here keeps the free-text dialog from also appearing when the list dialog
            // is used.
            return
        }
        val builder = android.app.AlertDialog.Builder(this@TaskDetailsActivity)
        builder.setTitle(Restring.getString(this@TaskDetailsActivity, R.string.add_a_reason_text))
        // The root view is passed only to supply layout params; attachToRoot is false, so the
        // dialog owns the inflated view.
        val view = LayoutInflater.from(this@TaskDetailsActivity).inflate(R.layout.text_inpu_password, window.decorView.rootView as ViewGroup, false)
        val input = view.findViewById<EditText>(R.id.input)
        input.hint = Restring.getString(this@TaskDetailsActivity, R.string.add_a_reason_text)
        builder.setView(view)
        // the real click handling is attached to the positive button after show()
        builder.setPositiveButton(Restring.getString(this@TaskDetailsActivity, R.string.submit), DialogInterface.OnClickListener { _, _ -> })
        builder.setNegativeButton(Restring.getString(this@TaskDetailsActivity, R.string.discard_text), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
                dialog.cancel()
            }
        })
        val dialog = builder.create()
        dialog.show()
        // With both flags off, only the Submit and Discard buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // A listener set through setPositiveButton would close the dialog on every tap. Replacing
        // it after show() keeps the dialog open when the input is invalid.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // trim { it <= ' ' } removes spaces and control characters, so an input of "   "
                // counts as empty, shows the error and leaves the dialog open.
                if (!input.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                    input.error = Restring.getString(this@TaskDetailsActivity, R.string.please_add_text_to_proceed_text)
                    return
                }
                Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
                reason = input.text.toString().trim{ it <= ' ' }
                if (isSlider) {//for slider
                    Bundle().apply {
                        putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
                        appManager.logFirebaseEvent("task_failed_reason_submitted", this)
                    }
                    sendLocationAndChangeTaskStatus(false, reason)
                } else
                    apiUpdateJobStatus(true, selectedTaskStatus)
                // The dialog is dismissed only after a valid reason has been handed off.
                dialog.dismiss()
            }
        })
    }

    /**
     * This does nothing when checkInternet() is false. Otherwise it publishes the task through
     * appManager, passes its job_id, and starts EditTaskActivity for a result under request code
     * 551.
     */
    private fun openEditTaskActivity() {
        if (checkInternet()) {
            Bundle().apply {
                appManager.setCurrentTask(currentTask)
                putString("job_id", currentTask!!.job_id)
                Transition.transitForResult(this@TaskDetailsActivity, EditTaskActivity::class.java, 551, this)
            }
        }
    }

    /*********************** Show Invoice **********************************/

    private fun showInvoice(showProgress: Boolean, nextTask: Task?) {
        tvChangingStatus!!.setText(Restring.getString(this@TaskDetailsActivity, R.string.getting_invoice))
        slider.setVisibility(View.GONE)
        if (!NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
            performBackAction(true);
        }else{
            val builder = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity)).add("job_id", currentTask!!.job_id)
            val apiInterface = RestClient.getApiInterface(this@TaskDetailsActivity)
            apiInterface.getExtras(builder.build().map).enqueue(object : ResponseResolver<Extras>(this@TaskDetailsActivity, showProgress, true) {
                override fun success(extras: Extras) {
                    if (extras != null) {
                        currentTask!!.fields.extras = extras
                        openInvoiceActivity(nextTask)
                    }
                }

                override fun failure(error: APIError<*>) {
                }
            })
        }
    }

    /**
     * This method open the invoice activity to show the invoice data
     */
    internal fun openInvoiceActivity(nextTask: Task?) {
        // Any audio that is playing is stopped first. The online check is repeated because this
        // method can also be called directly.
        stopPlayer()
        if (!NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
            Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.not_connected_to_internet_text), 0)
            return
        }
        val bundle = Bundle()
        bundle.putParcelable(Extras::class.java.name, currentTask!!.fields.extras)
        this.currentTask = nextTask
        Transition.transitForResult(this@TaskDetailsActivity, InvoiceWebView::class.java, 533, bundle)
    }

    /*----------------------------------------Save Instance State---------------------------------------------*/
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(CustomField::class.java.name, selectedCustomField)
        outState.putInt("barcode_request_code", barcodeRequestCode)
        outState.putBoolean("is_task_editable", isTaskEditable)
        outState.putParcelable(FleetInfo::class.java.name, getFleetInfo())
        outState.putBoolean("isFromHistory", isFromHistory)
        outState.putBoolean("is_task_in_progress", isAnyTaskInProgress)
        outState.putBoolean("is_filter_available", isFilterAvailable)
        if (currentTask == null) {
            outState.putString("job_id", intent.getStringExtra("job_id"))
        } else {
            outState.putString("job_id", currentTask!!.job_id)
            appManager.setCurrentTask(currentTask)
        }
        super.onSaveInstanceState(outState)
    }

    /*********** This method is used to hide keypad on a touch outside of the focused edittext.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        var ret = false
        try {
            val view = currentFocus
            if (ev == null || view == null || (ev.action != MotionEvent.ACTION_UP && ev.action != MotionEvent.ACTION_MOVE) || view !is EditText) {
                ret = super.dispatchTouchEvent(ev)
            } else {
                val scrcoords = IntArray(2)
                view.getLocationOnScreen(scrcoords)
                val x = ev.rawX + view.left - scrcoords[0]
                val y = ev.rawY + view.top - scrcoords[1]
                // Before the hit test, the content root is made focusable in touch mode and
                // clearFocus is called on it.
                findViewById<View>(android.R.id.content).isFocusableInTouchMode = true
                findViewById<View>(android.R.id.content).clearFocus()
                if (x < view.left || x > view.right || y < view.top || y > view.bottom) {
                    Utils.hideSoftKeyboard(this@TaskDetailsActivity)
                }
                ret = super.dispatchTouchEvent(ev)
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed; ret then stays false, so the event is
            // reported as not handled.
            e.printStackTrace()
        }
        return ret
    }

    private val customFieldView: Any?
        get() = if (this@TaskDetailsActivity.selectedCustomField != null) {
            this@TaskDetailsActivity.selectedCustomField!!.view
        } else {
            null
        }

    /**
     * Each typed getter uses as?, so when the view is some other type it returns null instead of
     * throwing ClassCastException.
     */
    private fun getCustomFieldAudioView(): CustomFieldAudioView? =
        this@TaskDetailsActivity.customFieldView as? CustomFieldAudioView

    private fun getCustomFieldChecklist(): CustomFieldCheckList? =
        this@TaskDetailsActivity.customFieldView as? CustomFieldCheckList


    private fun getCustomFieldImageView(): CustomFieldImageView? =
        this@TaskDetailsActivity.customFieldView as? CustomFieldImageView


    private fun getCustomFieldDocumentView(): CustomFieldDocumentView? =
        this@TaskDetailsActivity.customFieldView as? CustomFieldDocumentView


    private fun getCustomFieldBarcode(): CustomFieldTextView? =
        this@TaskDetailsActivity.customFieldView as? CustomFieldTextView


    private fun getCustomFieldVerifyBarcode(): CustomFieldVerifyBarcodeView? =
        this@TaskDetailsActivity.customFieldView as? CustomFieldVerifyBarcodeView

    /**
     * This walks every custom field of the current task and stops each audio view that is playing,
     * passing true. A null task, null fields or an empty list makes it a no-op.
     */
    override fun stopPlayer() {
        if (currentTask != null && currentTask!!.fields != null) {
            val list = currentTask!!.fields.custom_field
            if (list != null && list.isNotEmpty()) {
                for (customField in list) {
                    val fieldView = customField.view
                    if (fieldView is CustomFieldAudioView) {
                        if (fieldView.audioPlayer.isAudioPlaying) {
                            fieldView.stopAudioPlayer(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is used to request start status to server, call after get next task from API
     */
    private fun changeTaskStatus(mNextTask: Task) {
        val intendedStatus = Constants.TaskStatus.STARTED.value
        if (isTaskCachingRequired(intendedStatus, mNextTask)) {
            Log.e(TAG, "Cache Required:: true");
            afterTaskStatusChanged(intendedStatus, mNextTask)
        } else {
            val accessToken = Dependencies.getAccessToken(this@TaskDetailsActivity)
            val builder =CommonParams.Builder().add("access_token", accessToken).add("job_status", intendedStatus).add("job_id", mNextTask.job_id).add("reason", "").add("custom_fields", "").add("lat", LocationUtils.getLATITUDE(this@TaskDetailsActivity)).add("version", "v2").add("lng", LocationUtils.getLONGITUDE(this@TaskDetailsActivity))
            val apiInterface = RestClient.getApiInterface(this@TaskDetailsActivity)
            apiInterface.changeJobStatus(builder.build().map).enqueue(NextTaskStatusResolver(this@TaskDetailsActivity, intendedStatus, mNextTask, this@TaskDetailsActivity, true))
        }
    }

    /**
     * The status is stored as a string, Realm is updated only if the task already exists there,
     * and the first parentTasksList entry with the same job_id is replaced. Only after that does
     * checkNextOption run.
     */
    internal fun afterTaskStatusChanged(intendedStatus: Int, mNextTask: Task) {
        mNextTask.setJob_status(intendedStatus.toString())
        RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, mNextTask)
        for (i in parentTasksList!!.indices) {
            val t = parentTasksList!![i]
            if (t.job_id == mNextTask.job_id) {
                parentTasksList!![i] = mNextTask
                break
            }
        }
        Log.e(TAG, "Task Status :: " + mNextTask.taskStatus)
        checkNextOption(mNextTask)
    }

    /**
     * This is not a pure check: when it returns true, it has already written the task to Realm and
     * queued a pending action with an empty reason. Calling it twice would queue the action twice.
     */
    internal fun isTaskCachingRequired(intendedStatus: Int, mTask: Task): Boolean {
        return if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
            RealmOperations.updateRealmDatabase(this@TaskDetailsActivity, mTask)
            RealmOperations.insertPendingAction(this@TaskDetailsActivity, mTask.job_id, intendedStatus, "")
            true
        } else {
            false
        }
    }

    /*********************** Alert Dialog **********************************/
    private fun showDisableSnackbar() {
        // The snackbar is made and shown after a 100 ms delay on the current thread's looper.
        Handler().postDelayed(ShowDisableSnackbarRunnable(this), 100)
    }

    private fun dismissSnackbar() {
        if (disableSnackbar != null) {
            disableSnackbar!!.dismiss()
        }
    }

    /*--------------------------Location Fetcher Listener---------------------------*/
    override fun onLocationChanged(location: Location?, priority: Int) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this@TaskDetailsActivity, location))
        if (location != null && (location.latitude != 0.0 || location.longitude != 0.0)) {
            LocationUtils.saveLocation(this@TaskDetailsActivity, location)
            if (locationFetcher != null) {
                locationFetcher!!.destroy()
            }
        }

    }

    /*
     * Draws a driving route between two points on the activity's map and keeps track of field uploads
     * that are still in flight. increaseHitCount and decreaseHitCount add and remove entries keyed by
     * a unique id, in one of two maps chosen by field type. showHitsProgressError reads those maps
     * and, when either is non-empty, clears loading and slider state and lists the pending field
     * messages in a dialog. isBeforeStartEnable scans a task's custom fields for one flagged as
     * required before start.
     */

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
}
