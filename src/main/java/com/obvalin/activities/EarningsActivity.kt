/*
 * Shows one week of earnings as a seven-bar graph with four axis labels, above a scrolling, paged
 * list of that week's tasks, and lets the user step between weeks or narrow the list to one day.
 * Every load goes through getWeekData, which posts start date, offset and day count to the weekly
 * job report endpoint and hands the reply to WeekEarningsResolver along with this activity. Shared
 * fields tie the steps together: loading gates new requests, offset pages the list and stops
 * paging at -1, and numberOfDays is 7 for a whole week or 1 for a picked day. View tags hold which
 * bar is picked and each bar row's day offset from the week start. initId must bind the views
 * before initBarUi, setViewTags or clearHeight run, since those dereference the bar fields with
 * !!.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.obvalin.adapter.EarningAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.earnings.WeekReport
import com.obvalin.model.earnings.WeekTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The activity is its own click listener, so one onClick dispatches every tap by view id.
 */
class EarningsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Id of the back row, used both to find it in onCreate and as a branch value in onClick.
     */
    private val iBack: Int = R.id.llBack

    lateinit var tvCurrentWeek: TextView
    lateinit var tvTotalEarnings: TextView
    lateinit var tvCurrentMonth: TextView

    /**
     * Previous and next week arrows; their taps reload the graph and the list for the adjacent
     * week.
     */
    private var tvPreWeek: ImageView? = null
    private var tvNextWeek: ImageView? = null

    /**
     * The seven tappable day rows; setViewTags gives row i the tag i, which onSelectBar uses as a
     * day offset.
     */
    private var llBar0: LinearLayout? = null
    private var llBar1: LinearLayout? = null
    private var llBar2: LinearLayout? = null
    private var llBar3: LinearLayout? = null
    private var llBar4: LinearLayout? = null
    private var llBar5: LinearLayout? = null
    private var llBar6: LinearLayout? = null
    private var tvBarDate0: TextView? = null
    private var tvBarDate1: TextView? = null
    private var tvBarDate2: TextView? = null
    private var tvBarDate3: TextView? = null
    private var tvBarDate4: TextView? = null
    private var tvBarDate5: TextView? = null
    private var tvBarDate6: TextView? = null
    private var tvBarValue0: TextView? = null
    private var tvBarValue1: TextView? = null
    private var tvBarValue2: TextView? = null
    private var tvBarValue3: TextView? = null
    private var tvBarValue4: TextView? = null
    private var tvBarValue5: TextView? = null
    private var tvBarValue6: TextView? = null
    /**
     * Axis labels set by setRange to one, two, three and four times the range unit.
     */
    private var tvBarRange1: TextView? = null
    private var tvBarRange2: TextView? = null
    private var tvBarRange3: TextView? = null
    private var tvBarRange4: TextView? = null

    /**
     * The seven bar views whose heights are animated; each tag is 0 when unselected and 1 when
     * selected.
     */
    private var vBar0: View? = null
    private var vBar1: View? = null
    private var vBar2: View? = null
    private var vBar3: View? = null
    private var vBar4: View? = null
    private var vBar5: View? = null
    private var vBar6: View? = null
    /**
     * Date labels of bars 0 to 6, filled in that order by initId.
     */
    lateinit var barDateList: ArrayList<TextView>
    /**
     * Emptied on each week reload and on deselecting a bar.
     */
    lateinit var barValueList: ArrayList<Double>


    lateinit var progressBar: ProgressBar
    private var appBarLayout: AppBarLayout? = null
    lateinit var layoutEarnings: CoordinatorLayout

    lateinit var shimmerFrameLayout: ShimmerFrameLayout
    lateinit var shimmerFrameLayoutRecycle: ShimmerFrameLayout

    lateinit var recyclerView: RecyclerView
    lateinit var earningAdapter: EarningAdapter


    /**
     * Paging counters, refreshed from the layout manager on every downward scroll.
     */
    private var totalItemCount: Int = 0
    private var visibleItemCount = 0
    private var pastVisibleItems: Int = 0
    /**
     * Backing list given to EarningAdapter in onCreate; it is cleared before each new query so
     * results of the old query are not mixed in.
     */
    val weekTaskList: java.util.ArrayList<WeekTask> = ArrayList()
    var weekReportList: List<WeekReport> = ArrayList()
    /**
     * While true, scroll paging and bar taps start no request; this class only ever sets it to
     * true.
     */
    var loading = false
    /**
     * Sent as the offset parameter; reset to 0 for every new query, and a value of -1 stops scroll
     * paging.
     */
    var offset = 0
    /**
     * Empty means the week start is not yet known, and every reader then falls back to the Monday
     * of today's date.
     */
    var currentMondayDate = ""
    /**
     * Written only by getSelectedDate, so scroll paging in single-day mode asks for the same day
     * that was picked.
     */
    private var currentSelectedDate = ""
    /**
     * 7 for a whole-week query, 1 for a single picked day.
     */
    private var numberOfDays: Int = 7

    lateinit var frameNoTask: FrameLayout

    /**
     * Axis unit of the graph: the tallest label reads 4 × range, and getHeight scales bars against
     * 4 × range.
     */
    var range = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_earnings)
        val llBack = findViewById<LinearLayout>(iBack)
        // Order matters: initBarUi and setViewTags dereference the views that initId binds.
        initId()
        initBarUi()
        setViewTags()
        recyclerView = findViewById<RecyclerView>(com.obvalin.R.id.recyclerview)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.isAutoMeasureEnabled = true
        recyclerView.layoutManager = (layoutManager)
        earningAdapter = EarningAdapter(this, weekTaskList)
        recyclerView.adapter = earningAdapter

        // Infinite scroll: reaching the end of the list while scrolling down asks for the next
        // page of the current query.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                Log.v("...", "Last Item Wow !")
                //Check for scroll down
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                    // Example: 5 visible rows starting at position 15 of 20 gives 5 + 15 ≥ 20, so
                    // a page is requested unless one is pending or offset is -1.
                    if (!loading && visibleItemCount + pastVisibleItems >= totalItemCount && offset != -1) {
                        loading = true //set loading true as we r going to make server call to get more data
                        progressBar?.visibility = VISIBLE
                        // In single-day mode the picked day is paged, otherwise the week;
                        // updateGraph 0 leaves the graph untouched.
                        if (numberOfDays == 1 && currentSelectedDate.isNotEmpty()) {
                            getWeekData(currentSelectedDate, numberOfDays, 0)
                        } else {
                            getWeekData(currentMondayDate, numberOfDays, 0)
                        }
                    }
                }
            }
        })
        appBarLayout?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                Log.e("onOffsetChanged: ", "" + Math.abs(verticalOffset))
                //  Fully collapsed: keep the app bar expanded while there are no tasks
                if (Math.abs(verticalOffset) - appBarLayout.totalScrollRange == 0) {
                    // Re-expanding the app bar here stops it staying collapsed over an empty list.
                    if (weekTaskList.isEmpty()) {
                        appBarLayout.setExpanded(true)
                    }
                }
            }
        })

        frameNoTask = findViewById(R.id.frameNoTask)

        (findViewById<TextView>(R.id.tvNoTaskMessage)).text = Restring.getString(this, com.obvalin.R.string.no_earnings_message)

        // The shimmer placeholder is shown and the content hidden until the first reply arrives.
        shimmerFrameLayout?.visibility = VISIBLE
        layoutEarnings.visibility = GONE
        // Bars start at zero height so the first load animates them up from the bottom.
        clearHeight()
        numberOfDays = 7
        // This local shadows the currentMondayDate field, which onCreate leaves unchanged.
        val currentMondayDate = com.obvalin.utility.DateUtils.getInstance().getMondayDate(com.obvalin.utility.DateUtils.getInstance().todaysDate)
        getWeekData(currentMondayDate, numberOfDays, 1)

        setStrings()
        // onClick has branches for exactly these views: the back row, both arrows and the seven
        // bar rows.
        Utils.setOnClickListener(
            this, llBack, tvPreWeek, tvNextWeek,
            llBar0, llBar1, llBar2, llBar3,
            llBar4, llBar5, llBar6
        )
    }

    private fun setStrings() {
        (findViewById<TextView>(R.id.tvTitle)).text = Restring.getString(this, com.obvalin.R.string.earnings)
        (findViewById<TextView>(com.obvalin.R.id.tvTotalPayout)).text = Restring.getString(this, com.obvalin.R.string.total_payout)
        (findViewById<TextView>(R.id.tvAllClear)).text = Restring.getString(this, com.obvalin.R.string.all_clear)
    }

    /**
     * Initialises all views and lists of the activity.
     */
    private fun initId() {
        // The lists are created here, before any code adds to them, since they are lateinit.
        shimmerFrameLayoutRecycle = findViewById(com.obvalin.R.id.shimmer_view_container_recycler)
        barDateList = ArrayList()
        barValueList = ArrayList()
        layoutEarnings = findViewById(com.obvalin.R.id.coordinator_layout_earnings)
        vBar0 = findViewById(com.obvalin.R.id.vBar0)
        vBar1 = findViewById(com.obvalin.R.id.vBar1)
        vBar2 = findViewById(com.obvalin.R.id.vBar2)
        vBar3 = findViewById(com.obvalin.R.id.vBar3)
        vBar4 = findViewById(com.obvalin.R.id.vBar4)
        vBar5 = findViewById(com.obvalin.R.id.vBar5)
        vBar6 = findViewById(com.obvalin.R.id.vBar6)
        appBarLayout = findViewById(com.obvalin.R.id.app_bar)
        llBar0 = findViewById(com.obvalin.R.id.llBar0)
        llBar1 = findViewById(com.obvalin.R.id.llBar1)
        llBar2 = findViewById(com.obvalin.R.id.llBar2)
        llBar3 = findViewById(com.obvalin.R.id.llBar3)
        llBar4 = findViewById(com.obvalin.R.id.llBar4)
        llBar5 = findViewById(com.obvalin.R.id.llBar5)
        llBar6 = findViewById(com.obvalin.R.id.llBar6)
        tvCurrentMonth = findViewById(com.obvalin.R.id.tvCurrentMonth)
        tvBarDate0 = findViewById(com.obvalin.R.id.tvBarDate0)
        tvBarDate1 = findViewById(com.obvalin.R.id.tvBarDate1)
        tvBarDate2 = findViewById(com.obvalin.R.id.tvBarDate2)
        tvBarDate3 = findViewById(com.obvalin.R.id.tvBarDate3)
        tvBarDate4 = findViewById(com.obvalin.R.id.tvBarDate4)
        tvBarDate5 = findViewById(com.obvalin.R.id.tvBarDate5)
        tvBarDate6 = findViewById(com.obvalin.R.id.tvBarDate6)
        // The !! fails fast if a date label id is absent from the layout.
        barDateList.add(tvBarDate0!!)
        barDateList.add(tvBarDate1!!)
        barDateList.add(tvBarDate2!!)
        barDateList.add(tvBarDate3!!)
        barDateList.add(tvBarDate4!!)
        barDateList.add(tvBarDate5!!)
        barDateList.add(tvBarDate6!!)
        tvBarValue0 = findViewById(com.obvalin.R.id.tvBarValue0)
        tvBarValue1 = findViewById(com.obvalin.R.id.tvBarValue1)
        tvBarValue2 = findViewById(com.obvalin.R.id.tvBarValue2)
        tvBarValue3 = findViewById(com.obvalin.R.id.tvBarValue3)
        tvBarValue4 = findViewById(com.obvalin.R.id.tvBarValue4)
        tvBarValue5 = findViewById(com.obvalin.R.id.tvBarValue5)
        tvBarValue6 = findViewById(com.obvalin.R.id.tvBarValue6)
        tvBarRange1 = findViewById(com.obvalin.R.id.tvBarRange1)
        tvBarRange2 = findViewById(com.obvalin.R.id.tvBarRange2)
        tvBarRange3 = findViewById(com.obvalin.R.id.tvBarRange3)
        tvBarRange4 = findViewById(com.obvalin.R.id.tvBarRange4)
        tvPreWeek = findViewById(com.obvalin.R.id.tvPreWeek)
        tvCurrentWeek = findViewById(com.obvalin.R.id.tvCurrentWeek)
        tvNextWeek = findViewById(com.obvalin.R.id.tvNextWeek)
        tvTotalEarnings = findViewById(com.obvalin.R.id.tvTotalEarnings)
        progressBar = findViewById(com.obvalin.R.id.progressBar)
        shimmerFrameLayout = findViewById(com.obvalin.R.id.shimmer_view_container)

    }

    /**
     * Initialise Bar Graph UI with default initial value.
     */
    private fun initBarUi() {
        // Every bar gets the same colour at first; setBarUI later greys all bars but the picked
        // one.
        val color = ContextCompat.getColor(this, com.obvalin.R.color.status_bar_color)
        val dateTextColor = ContextCompat.getColor(this, com.obvalin.R.color.black_50)
        vBar0!!.setBackgroundColor(color)
        vBar1!!.setBackgroundColor(color)
        vBar2!!.setBackgroundColor(color)
        vBar3!!.setBackgroundColor(color)
        vBar4!!.setBackgroundColor(color)
        vBar5!!.setBackgroundColor(color)
        vBar6!!.setBackgroundColor(color)
        tvBarDate0!!.setTextColor(dateTextColor)
        tvBarDate1!!.setTextColor(dateTextColor)
        tvBarDate2!!.setTextColor(dateTextColor)
        tvBarDate3!!.setTextColor(dateTextColor)
        tvBarDate4!!.setTextColor(dateTextColor)
        tvBarDate5!!.setTextColor(dateTextColor)
        tvBarDate6!!.setTextColor(dateTextColor)

        // Both shimmers use a 1000 ms sweep that repeats without pause; auto start is off and each
        // is started explicitly, so calling initBarUi again on a week change restarts them.
        shimmerFrameLayout?.setAutoStart(false)
        shimmerFrameLayout?.setDuration(1000)
        shimmerFrameLayout?.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout?.setRepeatDelay(0)
        shimmerFrameLayout?.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout?.setBaseAlpha(0.1f)
        shimmerFrameLayout?.startShimmerAnimation()

        shimmerFrameLayoutRecycle?.setAutoStart(false)
        shimmerFrameLayoutRecycle?.setDuration(1000)
        shimmerFrameLayoutRecycle?.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayoutRecycle?.setRepeatDelay(0)
        shimmerFrameLayoutRecycle?.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayoutRecycle?.setBaseAlpha(0.1f)
        shimmerFrameLayoutRecycle?.startShimmerAnimation()
    }

    /**
     * Sets tag in views and Bar Graph
     */
    private fun setViewTags() {
        // All bar tags go back to 0 (unselected); updateList reads them to choose between
        // selecting and reloading.
        vBar0!!.tag = Integer.valueOf(0)
        vBar1!!.tag = Integer.valueOf(0)
        vBar2!!.tag = Integer.valueOf(0)
        vBar3!!.tag = Integer.valueOf(0)
        vBar3!!.tag = Integer.valueOf(0)
        vBar4!!.tag = Integer.valueOf(0)
        vBar5!!.tag = Integer.valueOf(0)
        vBar6!!.tag = Integer.valueOf(0)
        vBar2!!.tag = Integer.valueOf(0)
        // Row tags are day offsets 0 to 6 from the week start; onSelectBar adds them to
        // currentMondayDate.
        llBar0!!.tag = Integer.valueOf(0)
        llBar1!!.tag = Integer.valueOf(1)
        llBar2!!.tag = Integer.valueOf(2)
        llBar3!!.tag = Integer.valueOf(3)
        llBar4!!.tag = Integer.valueOf(4)
        llBar5!!.tag = Integer.valueOf(5)
        llBar6!!.tag = Integer.valueOf(6)
    }

    /**
     * Week arrows reset the graph and list and load a whole week; bar rows select or deselect one
     * day.
     */
    override fun onClick(view: View) {
        when (view.id) {
            iBack -> {
                performBackAction()
            }
            com.obvalin.R.id.tvPreWeek -> {
                // Setting loading first makes any later scroll event or bar tap ignore the request
                // that is about to start.
                loading = true
                offset = 0
                setViewTags()
                barValueList.clear()
                range = 0.0
                clearHeight()
                numberOfDays = 7
                initBarUi()
                appBarLayout?.setExpanded(true)
                weekTaskList.clear()
                layoutEarnings.visibility = GONE
                frameNoTask?.visibility = GONE
                shimmerFrameLayout?.visibility = VISIBLE
                // Without a known week start, the previous week is computed from the Monday of
                // today's date.
                if (currentMondayDate.isNotEmpty()) {
                    // This local shadows the field; only the date returned by getPreSevenDate is
                    // sent, and the field keeps its value.
                    val currentMondayDate = com.obvalin.utility.DateUtils.getInstance().getPreSevenDate(currentMondayDate)
                    getWeekData(currentMondayDate, numberOfDays, 1)
                } else {
                    val thisMonday = com.obvalin.utility.DateUtils.getInstance().getMondayDate(com.obvalin.utility.DateUtils.getInstance().todaysDate)
                    val currentMondayDate = com.obvalin.utility.DateUtils.getInstance().getPreSevenDate(thisMonday)
                    getWeekData(currentMondayDate, numberOfDays, 1)
                }
            }
            // Mirrors the previous-week branch, but the date comes from getPostSevenDate.
            com.obvalin.R.id.tvNextWeek -> {
                offset = 0
                setViewTags()
                numberOfDays = 7
                loading = true
                barValueList.clear()
                range = 0.0
                appBarLayout?.setExpanded(true)
                initBarUi()
                clearHeight()
                weekTaskList.clear()
                frameNoTask?.visibility = GONE
                layoutEarnings.visibility = GONE
                shimmerFrameLayout?.visibility = VISIBLE

                if (currentMondayDate.isNotEmpty()) {
                    val currentMondayDate = com.obvalin.utility.DateUtils.getInstance().getPostSevenDate(currentMondayDate)
                    getWeekData(currentMondayDate, numberOfDays, 1)
                } else {
                    val thisMonday = com.obvalin.utility.DateUtils.getInstance().getMondayDate(com.obvalin.utility.DateUtils.getInstance().todaysDate)
                    val currentMondayDate = com.obvalin.utility.DateUtils.getInstance().getPostSevenDate(thisMonday)
                    getWeekData(currentMondayDate, numberOfDays, 1)
                }
            }
            // Each row passes its own bar view, whose tag holds the selection state.
            com.obvalin.R.id.llBar0 -> {
                updateList(vBar0!!)
            }
            com.obvalin.R.id.llBar1 -> {
                updateList(vBar1!!)
            }
            com.obvalin.R.id.llBar2 -> {
                updateList(vBar2!!)
            }
            com.obvalin.R.id.llBar3 -> {
                updateList(vBar3!!)
            }
            com.obvalin.R.id.llBar4 -> {
                updateList(vBar4!!)
            }
            com.obvalin.R.id.llBar5 -> {
                updateList(vBar5!!)
            }
            com.obvalin.R.id.llBar6 -> {
                updateList(vBar6!!)
            }
        }
    }

    /**
     * API call to get the weekly job report.
     *
     * @param startDate  Date from which the report starts.
     * @param daysCount  Number of days from the specified date covered by the report.
     * @param updateGraph 1 to update the bar graph UI, 0 to only update the recycler view
     * with the transaction list.
     */
    private fun getWeekData(startDate: String, daysCount: Int, updateGraph: Int) {
        // The access token comes from Dependencies for each call; offset is the current field
        // value, so paging requests continue from where the last page ended.
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", startDate)
                .add("offset", offset)
                .add("num_of_days", daysCount)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        // Retrofit's enqueue runs the call asynchronously, so this method returns at once and
        // every UI change after the reply happens in WeekEarningsResolver, which gets daysCount,
        // startDate and updateGraph along with the activity.
        apiInterface.getWeeklyJobReport(commonParams.map)
            .enqueue(WeekEarningsResolver(this, daysCount, startDate, updateGraph, this, false, true))
    }

    /**
     * Sets bar graph UI height to 0
     */
    private fun clearHeight() {
        // Only the layout params are changed and no requestLayout is made here, so the new heights
        // apply on the next layout pass.
        vBar0!!.layoutParams.height = 0
        vBar1!!.layoutParams.height = 0
        vBar2!!.layoutParams.height = 0
        vBar3!!.layoutParams.height = 0
        vBar4!!.layoutParams.height = 0
        vBar5!!.layoutParams.height = 0
        vBar6!!.layoutParams.height = 0
    }

    /**
     * Selects the clicked bar, or deselects it and reloads the whole week if it was already selected.
     *
     * @param clickedView The view of selected bar in bar graph.
     */
    private fun updateList(clickedView: View) {
        // A tap while a request is pending is dropped entirely.
        if (!loading) {
            loading = true
            // The cast holds because setViewTags puts an Integer on every bar view.
            val selectionTag = clickedView.tag as Int
            if (selectionTag == 0) {
                setBarUI(clickedView)
                clickedView.tag = 1
            } else {
                offset = 0
                loading = true
                barValueList.clear()
                range = 0.0
                clearHeight()
                // FLAG_NOT_TOUCHABLE stops the window from receiving touch events; this method
                // does not clear it.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                // Marks the bar unselected again so its next tap selects it.
                clickedView.tag = Integer.valueOf(0)
                numberOfDays = 7
                initBarUi()
                weekTaskList.clear()
                if (currentMondayDate.isNotEmpty()) {
                    getWeekData(currentMondayDate, numberOfDays, 1)
                } else {
                    val currentMondayDate = com.obvalin.utility.DateUtils.getInstance().getMondayDate(com.obvalin.utility.DateUtils.getInstance().todaysDate)
                    getWeekData(currentMondayDate, numberOfDays, 1)
                }
            }
        }
    }

    /**
     * Selects or upgrades the item in bar graph UI.
     *
     * @param clickedView The view of selected bar in bar graph.
     */
    private fun setBarUI(clickedView: View) {
        loading = true
        // Resetting tags here means the tag of a previously selected bar returns to 0.
        setViewTags()
        val colorGrey = ContextCompat.getColor(this, com.obvalin.R.color.bar_graph_unselected_color)
        val dateTextColor = ContextCompat.getColor(this, com.obvalin.R.color.black_50)
        vBar0!!.setBackgroundColor(colorGrey)
        vBar1!!.setBackgroundColor(colorGrey)
        vBar2!!.setBackgroundColor(colorGrey)
        vBar3!!.setBackgroundColor(colorGrey)
        vBar4!!.setBackgroundColor(colorGrey)
        vBar5!!.setBackgroundColor(colorGrey)
        vBar6!!.setBackgroundColor(colorGrey)
        tvBarDate0!!.setTextColor(dateTextColor)
        tvBarDate1!!.setTextColor(dateTextColor)
        tvBarDate2!!.setTextColor(dateTextColor)
        tvBarDate3!!.setTextColor(dateTextColor)
        tvBarDate4!!.setTextColor(dateTextColor)
        tvBarDate5!!.setTextColor(dateTextColor)
        tvBarDate6!!.setTextColor(dateTextColor)
        // Colours are reset first so that only the picked bar and its date carry the accent
        // colour.
        onSelectBar(clickedView)
    }

    /**
     * Select item of bar graph.
     *
     * @param clickedView The view of selected bar in bar graph.
     */
    private fun onSelectBar(clickedView: View) {
        val colorAccent = ContextCompat.getColor(this, com.obvalin.R.color.action_bar_color)
        clickedView.setBackgroundColor(colorAccent)
        // Relies on the layout: each bar's direct parent is its day row, and the row's child at
        // index 2 is the date label; any other structure fails the casts.
        val llBar = clickedView.parent as LinearLayout
        val tvBarDate = llBar.getChildAt(2) as TextView
        tvBarDate.setTextColor(colorAccent)
        // A new day query starts at the first page.
        offset = 0
        shimmerFrameLayoutRecycle?.visibility = VISIBLE
        // Touches are blocked as in updateList while the single-day list loads.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        weekTaskList.clear()
        // Without a known week start, the whole current week is listed instead of one day, with
        // updateGraph 0.
        if (currentMondayDate.isEmpty()) {

            numberOfDays = 7
            val currentMondayDate = com.obvalin.utility.DateUtils.getInstance().getMondayDate(com.obvalin.utility.DateUtils.getInstance().todaysDate)
            getWeekData(currentMondayDate, numberOfDays, 0)
        } else {
            numberOfDays = 1
            // Example: tapping llBar4 reads tag 4, so the query starts four days after
            // currentMondayDate and covers 1 day.
            val dayOffset = llBar.tag as Int
            getWeekData(getSelectedDate(currentMondayDate, dayOffset), numberOfDays, 0)
        }
    }

    /**
     * Performs operation to go back to previous screen.
     */
    private fun performBackAction() {
        // Every back exit, by the back row or the system back key, reports RESULT_OK.
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Sets values of bar graph.
     *
     * @param value The ArrayList object comprising double values of the bar graph.
     */
    fun setValue(value: ArrayList<Double>) {
        // The list needs at least seven entries, or this throws IndexOutOfBoundsException; entry i
        // drives bar i, the day at offset i from the week start.
        animate(value[0], vBar0!!, tvBarValue0!!)
        animate(value[1], vBar1!!, tvBarValue1!!)
        animate(value[2], vBar2!!, tvBarValue2!!)
        animate(value[3], vBar3!!, tvBarValue3!!)
        animate(value[4], vBar4!!, tvBarValue4!!)
        animate(value[5], vBar5!!, tvBarValue5!!)
        animate(value[6], vBar6!!, tvBarValue6!!)
    }

    /**
     * Animates the height of a bar according to its value, with a start delay of 200 ms.
     *
     * @param value      The value of bar item.
     * @param barView    The bar view which needs to be upgraded.
     * @param tvBarValue The label showing the bar's value.
     */
    private fun animate(value: Double, barView: View, tvBarValue: TextView) {
        // A zero value hides its label but keeps its space (INVISIBLE, not GONE), so the bar
        // columns stay aligned.
        if (value == 0.0) {
            tvBarValue.visibility = INVISIBLE
        } else {
            tvBarValue.visibility = View.VISIBLE
            // String concatenation uses Double's text form, so an earning of 12 shows as "12.0".
            tvBarValue.text = "" + value
        }
        val height = getHeight(value)
        // The bar height is capped at 147 dp, the full height of getHeight's scale; each call
        // animates from 0 again, so bars regrow on every load.
        val animator = ValueAnimator.ofInt(0, if (height > Utils.dpToPx(this, 147f)) Utils.dpToPx(this, 147f) else height)
        animator.addUpdateListener(BarAnimatorUpdateListener(barView))
        animator.startDelay = 200 // delay in start time
        animator.duration = 500 // duration of growing
        animator.start()
    }

    /**
     * Sets range values of bar graph UI.
     *
     * @param range The value of range.
     */
    @JvmName("setRangeLabels")
    fun setRange(range: Double) {
        // The JvmName annotation is needed because the public var range already compiles to a JVM
        // setter named setRange(double). This parameter shadows that field, which stays unchanged.
        var range = range
        // Example: a range of 3 is raised to 5, giving labels 5, 10, 15 and 20; a range of 12.7
        // gives 12, 24, 36 and 48, because toInt truncates.
        if (range < 5) {
            range = 5.0
        }
        val localRange = range.toInt()
        tvBarRange1!!.text = (localRange).toString()
        tvBarRange2!!.text = (2 * localRange).toString()
        tvBarRange3!!.text = (3 * localRange).toString()
        tvBarRange4!!.text = (4 * localRange).toString()
    }

    /**
     * Gets the view height of a bar for the given earning.
     *
     * @param earning The value of bar graph item's earning.
     * @return The height of bar graph's item in pixels.
     */
    private fun getHeight(earning: Double): Int {
        // Zero or negative earnings give a zero-height bar.
        var barHeight = 0
        if (earning > 0) {
            // Height in dp is earning / (4 × range) × 147. Example: range 10 and earning 20 give
            // 20 × 100 / 40 = 50, then 50 × 147 / 100 = 73.5 dp. An earning of 4 × range fills all
            // 147 dp, and a larger one is capped in animate.
            val height = ((earning * 100 / (range * 4)) * 147 / 100).toFloat()
            barHeight = Utils.dpToPx(this, height).toInt()
        }
        return barHeight
    }

    /**
     * Returns currentDate moved forward by position days, in the same pattern, and stores it for
     * scroll paging. Calendar.add carries the shift across month and year ends.
     */
    private fun getSelectedDate(currentDate: String, position: Int): String {
        var date: String = com.obvalin.utility.DateUtils.getInstance().todaysDate
        try {
            // hh is the 12-hour clock and aa the AM/PM marker; Locale.ENGLISH keeps that marker's
            // text the same on any device locale. The input must match this pattern, time part
            // included.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
            val dateObj = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH).parse(currentDate)

            val c = Calendar.getInstance()
            c.time = dateObj
            c.add(Calendar.DATE, position)
            date = dateFormat.format(c.time)

        } catch (e: ParseException) {
            // On a parse failure the method returns today's date from DateUtils instead of the
            // shifted one.
            e.printStackTrace()
        }

        // This is stored even after a parse failure, so single-day paging then asks for today's
        // date.
        currentSelectedDate = date
        return date
    }
}
