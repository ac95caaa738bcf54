/*
 * Shows a heat map of job locations on a Google map for one day or one week at a time, chosen by
 * the user. Loading waits for the map: onMapReady loads today, and the previous and next buttons
 * step the date held for the current mode before each load. Every load goes through getData, which
 * posts the date range and the heatMap_type extra, turns the answer into points, updates the date
 * label and hands the points to addHeatMap. A request disables the navigation and filter controls,
 * and its success or failure re-enables them.
 */
package com.obvalin.activities

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.model.JobLocation
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class HeatMapActivity : BaseActivity(), View.OnClickListener, OnMapReadyCallback {

    private lateinit var ivPreWeek: ImageView
    private lateinit var btnCurrentFilter: TextView
    private lateinit var ivNextWeek: ImageView
    private lateinit var rlDialog: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var llClose: LinearLayout
    private var googleMap: GoogleMap? = null
    /**
     * True while the weekly view is shown. Switching modes and moving through dates both read it
     * to pick which date field to use.
     */
    internal var weekly = false
    /**
     * The heat map layer now on the map, kept so that the next load can remove it before adding a
     * new one.
     */
    private var overlay: TileOverlay? = null
    lateinit var tvCurrentWeek: TextView
    private lateinit var tvWeekly: TextView
    private lateinit var tvDaywise: TextView
    /**
     * Day shown in day mode, as yyyy-MM-dd. It stays empty until the first day-mode load.
     */
    private var currentDay = ""
    /**
     * First day of the week shown in weekly mode. It is kept apart from currentDay, so switching
     * modes returns to the last date viewed in that mode.
     */
    private var currentWeekDay = ""
    private var view: View? = null
    /**
     * Sent with every request. It stays 0 when the launching intent has no extras or no
     * heatMap_type key.
     */
    private var heatMap_type: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heat_map)
        if (intent.extras != null) {
            heatMap_type = intent.extras?.getInt("heatMap_type", 0)
        }
        initData()
        // getMapAsync leads to onMapReady, which makes the first request, so nothing loads until
        // the map exists.
        val supportMapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        supportMapFragment!!.getMapAsync(this)
    }

    private fun initData() {
        progressBar = findViewById(R.id.progressBar)
        llClose = findViewById(R.id.llCloseMenu)
        llClose.setOnClickListener(this)

        btnCurrentFilter = findViewById(R.id.btnCurrentFilter)
        // weekly is still false on the first call, so the daywise label is set here; onMapReady
        // sets it again.
        if (weekly)
            btnCurrentFilter.setText(R.string.weekly)
        else
            btnCurrentFilter.setText(R.string.daywise)
        btnCurrentFilter.setOnClickListener(this)

        val tvHeatMapText = findViewById<TextView>(R.id.tvHeatMapText)
        tvHeatMapText.setText(Restring.getString(this, R.string.heatmap))

        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE

        ivPreWeek = findViewById(R.id.ivPreWeek)
        ivNextWeek = findViewById(R.id.ivNextWeek)
        tvCurrentWeek = findViewById(R.id.tvCurrentWeek)
        ivPreWeek.setOnClickListener(this)
        ivNextWeek.setOnClickListener(this)

        tvWeekly = findViewById(R.id.tvWeekly)
        tvDaywise = findViewById(R.id.tvDayWise)
        rlDialog = findViewById(R.id.rlDialog)
        tvWeekly.setOnClickListener(this)
        tvDaywise.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llCloseMenu -> {
                performBackAction()
            }
            R.id.btnCurrentFilter ->
                showCustomDialog()
            R.id.ivPreWeek ->
                showPreviousData()
            R.id.ivNextWeek ->
                showNextData()
            R.id.tvWeekly ->
                onWeeklyClick()
            R.id.tvDayWise ->
                onDayWiseClick()
        }
    }

    /**
     * Picking the mode already shown only closes the dialog and brings back the week row, with no
     * new request.
     */
    private fun onDayWiseClick() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE
        rlDialog.visibility=View.GONE
        if (weekly)
            toggleCurrentFilter()
    }

    private fun onWeeklyClick() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE
        rlDialog.visibility=View.GONE
        if (!weekly)
            toggleCurrentFilter()
    }

    /**
     * Steps forward one unit of the current mode and reloads. The empty branches run only while no
     * date has been stored, and then they load the default range without stepping.
     */
    private fun showNextData() {
        if (weekly) {
            var startDate = ""
            startDate = if (currentWeekDay.isEmpty()) {
                DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().todaysDate)
            } else {
                DateUtils.getInstance().getPostSevenDate(currentWeekDay)
            }
            currentWeekDay = startDate
            disableAll()
            // The end of the week is always taken from its start, so a week from getPreSixDate on
            // today runs through today's range.
            val endDate = DateUtils.getInstance().getPostSixDate(currentWeekDay)
            getData(currentWeekDay, endDate)
        } else {
            var date = ""
            date = if (currentDay.isEmpty()) {
                DateUtils.getInstance().getTodaysDate("yyyy-MM-dd")
            } else {
                DateUtils.getInstance().getPostDate(currentDay)
            }
            currentDay = date
            disableAll()
            getData(currentDay, currentDay)
        }
    }

    /**
     * Mirrors showNextData but steps backward, using getPreSevenDate for weeks and getPreviousDate
     * for days.
     */
    private fun showPreviousData() {
        if (weekly) {
            var startDate = ""
            startDate = if (currentWeekDay.isEmpty()) {
                DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().todaysDate)
            } else {
                DateUtils.getInstance().getPreSevenDate(currentWeekDay)
            }
            currentWeekDay = startDate
            disableAll()
            val endDate = DateUtils.getInstance().getPostSixDate(currentWeekDay)
            getData(currentWeekDay, endDate)
        } else {
            var date = ""
            date = if (currentDay.isEmpty()) {
                DateUtils.getInstance().getTodaysDate("yyyy-MM-dd")
            } else {
                DateUtils.getInstance().getPreviousDate(currentDay)
            }
            currentDay = date
            disableAll()
            getData(currentDay, currentDay)
        }
    }

    /**
     * Flips the mode, sets the button label and reloads. A date for the new mode is made only if
     * that mode has never been shown; otherwise the last date viewed in it is reloaded.
     */
    private fun toggleCurrentFilter() {
        if (!weekly) {
            weekly = true
            btnCurrentFilter.setText(R.string.weekly)
            if (currentWeekDay.isEmpty()) {
                currentWeekDay = DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().todaysDate)
            }
            disableAll()
            val endDate = DateUtils.getInstance().getPostSixDate(currentWeekDay)
            getData(currentWeekDay, endDate)
        } else {
            weekly = false
            btnCurrentFilter.setText(R.string.daywise)
            if (currentDay.isEmpty()) {
                currentDay = DateUtils.getInstance().getTodaysDate("yyyy-MM-dd")
            }
            disableAll()
            getData(currentDay, currentDay)
        }
    }

    /**
     * Always starts in day mode, because weekly is reset here. An existing currentDay is kept.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.googleMap = googleMap
        disableAll()
        weekly = false
        btnCurrentFilter.setText(R.string.daywise)
        if (currentDay.isEmpty()) {
            currentDay = DateUtils.getInstance().getTodaysDate("yyyy-MM-dd")
        }
        getData(currentDay, currentDay)
    }

    /**
     * Nothing is sent when either date is empty. In day mode both dates are the same, so the
     * server gets a one-day range.
     */
    private fun getData(startDate: String, endDate: String) {
        if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
            val commonParams = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("start_date", startDate)
                    .add("end_date", endDate)
                    .add("heatMap_type", heatMap_type)
                    .build()

            RestClient.getApiInterface(this).getJobsLatLngForHeatMap(commonParams.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
                public override fun success(commonResponse: CommonResponse) {
                    // The answer is read as an array of JobLocation. A null result leaves the list
                    // empty, so addHeatMap shows the no data message.
                    val jobLatLng = commonResponse.toResponseModel(Array<JobLocation>::class.java)
                    val latLongs=ArrayList<LatLng>()
                    if(jobLatLng!=null) {
                        for (jobLocation in jobLatLng) {
                            try {
                                val lat = jobLocation.job_latitude.toDouble()
                                val lng = jobLocation.job_longitude.toDouble()
                                if (lat != 0.0)
                                    latLongs.add(LatLng(lat, lng))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    enableAll()
                    // The label is the end date as dd MMM yyyy. In weekly mode it gets the start's
                    // day number and a hyphen in front, such as 03-09 followed by the month and
                    // year of the end.
                    var tickDate = DateUtils.getInstance().parseDateAs(endDate,"dd MMM yyyy",this@HeatMapActivity)
                    if (weekly)
                        tickDate = DateUtils.getInstance().parseDateAs(startDate,"dd",this@HeatMapActivity) + "-$tickDate"
                    tvCurrentWeek.text = tickDate
                    addHeatMap(latLongs)
                }

                // On failure the controls are turned back on, but the label and the map keep the
                // last good result.
                public override fun failure(error: APIError<*>?) {
                    enableAll()
                }
            })
        }
    }

    /**
     * Disables navigation and the filter button while a request is in flight, so overlapping
     * requests cannot race on currentDay or currentWeekDay. The answer, or its failure,
     * re-enables them.
     */
    private fun disableAll() {
        progressBar.visibility = View.VISIBLE
        ivNextWeek!!.isEnabled = false
        ivPreWeek.isEnabled = false
        btnCurrentFilter.isEnabled = false
    }

    /**
     * Called from both the success and failure paths of getData, so the controls come back however
     * the request ends.
     */
    internal fun enableAll() {
        progressBar.visibility = View.GONE
        ivNextWeek!!.isEnabled = true
        ivPreWeek.isEnabled = true
        btnCurrentFilter.isEnabled = true
    }

    internal fun addHeatMap(latLngs: List<LatLng>) {
        // On the first load overlay is still null; the exception thrown here is caught and
        // ignored, so the old layer is removed only when there is one.
        try {
            overlay!!.remove()
        } catch (ex: Exception) {

        }

        // The old layer is already gone at this point, so an empty result leaves the map with no
        // heat layer and shows a snack bar.
        if (latLngs.isEmpty()) {
            Utils.snackBar(this, R.string.no_data_found)
            return
        }

        val colors = intArrayOf(
                Color.rgb(102, 225, 0), // green
                Color.rgb(255, 0, 0)    // red
        )

        // With the android-maps-utils gradient, green begins at 20% of the top intensity and turns
        // to red at full intensity. Weaker points fade toward transparent.
        val startPoints = floatArrayOf(0.2f, 1.0f)

        val gradient = Gradient(colors, startPoints)

        // Radius is in pixels, and 0.7 opacity keeps the streets under the layer visible.
        val provider = HeatmapTileProvider.Builder()
                .data(latLngs)
                .radius(30)
                .gradient(gradient)
                .opacity(0.7)
                .build()
        overlay = googleMap?.addTileOverlay(TileOverlayOptions().tileProvider(provider))

        // The camera centres on the last point in the list at zoom 10, not on the middle of all
        // points.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngs[latLngs.size - 1], 10f))
    }

    /**
     * Hides the week row while the mode picker is open and highlights the mode now shown. The row
     * comes back through onWeeklyClick or onDayWiseClick.
     */
    private fun showCustomDialog() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.GONE
        if (weekly) {
            tvWeekly.setBackgroundColor(resources.getColor(R.color.data_background_color))
            tvDaywise.setBackgroundColor(resources.getColor(R.color.white))
        } else {
            tvDaywise.setBackgroundColor(resources.getColor(R.color.data_background_color))
            tvWeekly.setBackgroundColor(resources.getColor(R.color.white))
        }
        rlDialog.visibility=View.VISIBLE
    }


    /**
     * The back key and the close menu both go through performBackAction, so the caller gets
     * RESULT_OK either way.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }
}
