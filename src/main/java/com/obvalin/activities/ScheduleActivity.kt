/*
 * Builds a week grid from one availability request. The day list feeds DateViewAdapter's headers,
 * and every day's slots are regrouped into hour cells for AvailabilityAdapter, beside a fixed
 * HourViewAdapter. Both grids use NO_OF_DAYS columns, the same number of days the request asks
 * for, so headers and cells line up by day. The last answer stays in availabilityData.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.AvailabilityAdapter
import com.obvalin.adapter.DateViewAdapter
import com.obvalin.adapter.HourViewAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.model.availability.DateData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition

/**
 * The agent's availability for the week from today, fetched from the server: a column per day
 * under its date, a row per hour, each cell with the states of the hour's four quarter-hour slots.
 * A day opens for editing (request 528) when the agent may edit the schedule, and the week is
 * fetched again once a day has been saved.
 */
class ScheduleActivity : BaseActivity() {
    /**
     * Used for both the request's no_of_days and the span of both grids, so changing it changes
     * all three together.
     */
    val NO_OF_DAYS = 7
    var availabilityData: AvailabilityData? = null
    /**
     * Shared with DateViewAdapter by reference, so it is refilled in place and the adapter
     * notified rather than the list replaced.
     */
    private val dates = ArrayList<DateData>()
    private lateinit var dateViewAdapter: DateViewAdapter
    private lateinit var availabilityAdapter: AvailabilityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.schedule_text)
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        val rvHours = findViewById<RecyclerView>(R.id.rvHours)
        rvHours.layoutManager = LinearLayoutManager(this)
        rvHours.adapter = HourViewAdapter(this)
        dateViewAdapter = DateViewAdapter(this, dates)
        val rvDates = findViewById<RecyclerView>(R.id.rvDates)
        rvDates.layoutManager = GridLayoutManager(this, NO_OF_DAYS)
        rvDates.adapter = dateViewAdapter
        availabilityAdapter = AvailabilityAdapter(this, ArrayList())
        val rvAvailability = findViewById<RecyclerView>(R.id.rvAvailability)
        rvAvailability.layoutManager = GridLayoutManager(this, NO_OF_DAYS)
        rvAvailability.adapter = availabilityAdapter
        getAvailability()
    }

    private fun getAvailability() {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("date", DateUtils.getInstance().getTodaysDate("yyyy-MM-dd"))
            .add("no_of_days", NO_OF_DAYS)
            .build()
        RestClient.getApiInterface(this).getAvailability(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val data = commonResponse.toResponseModel(AvailabilityData::class.java)
                availabilityData = data
                dates.clear()
                for (day in data.days)
                    // Each yyyy-MM-dd date from the answer is reformatted to the EEE dd MMM
                    // pattern for its header.
                    dates.add(DateData(DateUtils.getInstance().parseDateAs(day.date, "yyyy-MM-dd", "EEE dd MMM")))
                // Row by row: each hour of the day across the days, four slots to a cell.
                val cells = ArrayList<AvailabilityCustomData>()
                // Cells are added hour first, then day, so a grid of NO_OF_DAYS columns holds one
                // hour per row and one day per column. For example, hour 2 of each day takes slots
                // 8 to 11 and lands in row 2 under that day.
                for (hour in 0 until 24)
                    for (day in data.days)
                        // Each day needs at least 96 slots, four per hour for 24 hours; a shorter
                        // list makes subList throw. The slice is copied into a new ArrayList so
                        // the cell does not keep a view into day.slots.
                        cells.add(AvailabilityCustomData(ArrayList(day.slots.subList(hour * 4, hour * 4 + 4))))
                dateViewAdapter.notifyDataSetChanged()
                availabilityAdapter.updateList(cells)
            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 528 && resultCode == Activity.RESULT_OK)
            // A day saved with RESULT_OK makes the whole week load again; any other result leaves
            // the grid as it is.
            getAvailability()
    }
}
