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

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.R
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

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
    private var rlAddSignature: RelativeLayout? = null

    private var rlSaveReset: RelativeLayout? = null
    private var rlUploadSignature: RelativeLayout? = null

    private var llNotes: LinearLayout? = null
    private var llImages: LinearLayout? = null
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
    private lateinit var fabNavigation: FloatingActionButton
    private lateinit var fabCurrentLocation: FloatingActionButton
    private lateinit var rvAddedImages: RecyclerView
    private var tvBarcodeAtDelivery: TextView? = null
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
    private var customFieldViewPosition: CustomField? = null
    /**
     * Created empty in onCreate, together with apiHitAppOptionalField, before any task handling.
     */
    private var apiHitCustomField: HashMap<String, String>? = null
    private var apiHitAppOptionalField: HashMap<String, String>? = null
    private var isFilterAvailable: Boolean = false
    /**
     * Set to true in onCreate to match the bottom sheet, which also starts expanded.
     */
    private var isExpanded = false
    internal var currentTask: Task? = null
    private var layoutEarning: View? = null
    private var tvTaskId: TextView? = null

    private var tvName: TextView? = null
    private var tvTaskTimeAndType: TextView? = null
    private var tvOrderID: TextView? = null
    private var tvJobLoad: TextView? = null
    private var rlJobLoad: RelativeLayout? = null
    private var rlOrderID: RelativeLayout? = null
    private var tvBackSignature: TextView? = null
    private lateinit var spSignaturePad: SignaturePad
    /**
     * Cleared at the start of every onCreate.
     */
    internal var isStatusChangeInProgress = false
    internal var isAnyTaskInProgress = false
    private var tvTaskAddress: TextView? = null
    internal var rlShimmerSlider: RelativeLayout? = null
    internal var rlSignatureProgress: RelativeLayout? = null
    /**
     * The value -1 means no request code; on recreation it is restored from the bundle with -1 as
     * the default.
     */
    private var barcodeRequestCode = -1
    private var fleetInfo: FleetInfo? = null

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
            customFieldViewPosition = savedInstanceState.getParcelable(CustomField::class.java.name)
            barcodeRequestCode = savedInstanceState.getInt("barcode_request_code", -1)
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
        tvTaskTimeAndType = findViewById(co.drivingenjoy.driver.R.id.tvTimeAndType)
        tvTaskStatus = findViewById(R.id.tvTaskStatus)
        rvRefrenceImages = findViewById(R.id.rvRefrenceImages)
        tvTaskAddress = findViewById(co.drivingenjoy.driver.R.id.tvAddress)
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
}
