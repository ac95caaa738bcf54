/*
 * Edits one day handed in the intent as a Serializable Day. The day is stored in Prefs at once,
 * and savedDay reads that stored copy back whenever the adapter's working slots must be undone.
 * Save turns the marks into real states, sends the statuses as a JSON list and, on success, makes
 * the server's answer the new stored day. Here setResetSaveVisibility only ever hides the Reset
 * and Save row; it is public, so showing the row lies with callers outside this class.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.adapter.EditAvailabilityAdapter
import com.obvalin.adapter.HourViewAdapterForEdit
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition

/**
 * One day of the agent's schedule in quarter-hour slots. The saved day is kept under
 * "current_day_slots"; tapped slots are marked, Reset goes back to the saved day and Save sends the
 * day with each marked slot turned to the other state (RESULT_OK once a day is saved).
 */
class EditScheduleActivity : BaseActivity() {
    private lateinit var editAvailabilityAdapter: EditAvailabilityAdapter
    private lateinit var llResetSave: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_schedule)
        // The caller must pass the day under Day's class name; a missing extra fails the cast.
        val day = intent.getSerializableExtra(Day::class.java.name) as Day
        Prefs.with(this).save("current_day_slots", day)
        // The title turns the day's yyyy-MM-dd date into a weekday, day and short month.
        findViewById<TextView>(R.id.tvTitle).text = DateUtils.getInstance().parseDateAs(day.date, "yyyy-MM-dd", "EEE dd MMM")
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        llResetSave = findViewById(R.id.llResetSave)
        val rvHours = findViewById<RecyclerView>(R.id.rvHours)
        rvHours.layoutManager = LinearLayoutManager(this)
        rvHours.adapter = HourViewAdapterForEdit(this)
        // The adapter works on the day's slots. The stored copy is what Reset and failures go back
        // to.
        editAvailabilityAdapter = EditAvailabilityAdapter(this, day.slots)
        val rvSlots = findViewById<RecyclerView>(R.id.rvSlots)
        rvSlots.layoutManager = LinearLayoutManager(this)
        rvSlots.adapter = editAvailabilityAdapter
        findViewById<View>(R.id.btnReset).setOnClickListener {
            editAvailabilityAdapter.reset(savedDay().slots)
            setResetSaveVisibility(false)
        }
        findViewById<View>(R.id.btnSave).setOnClickListener { saveDay(day.date) }
    }

    private fun savedDay(): Day = Prefs.with(this).getObject("current_day_slots", Day::class.java)

    fun setResetSaveVisibility(isVisible: Boolean) {
        llResetSave.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun saveDay(date: String) {
        // Each slot becomes its bare status, in slot order, and that order is all that ties a
        // status to its quarter hour in the request. For example, [AVAILABLE, AVAILABLE_SELECTED,
        // UNAVAILABLE_SELECTED] is sent as [AVAILABLE, UNAVAILABLE, AVAILABLE].
        val slots = editAvailabilityAdapter.getSlots().map {
            when (it.availableStatus) {
                AvailableStatus.AVAILABLE_SELECTED.status -> AvailableStatus.UNAVAILABLE.status
                AvailableStatus.UNAVAILABLE_SELECTED.status -> AvailableStatus.AVAILABLE.status
                else -> it.availableStatus
            }
        }
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("date", date)
            .add("slots", Gson().toJson(slots))
            .build()
        RestClient.getApiInterface(this).updateAvailability(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // The server's day replaces the stored copy, so a later Reset goes back to what
                // was saved rather than to the day first handed in.
                val saved = commonResponse.toResponseModel(Day::class.java)
                Prefs.with(this@EditScheduleActivity).save("current_day_slots", saved)
                editAvailabilityAdapter.updateDay()
                editAvailabilityAdapter.reset(saved.slots)
                setResetSaveVisibility(false)
                // The screen stays open; the result is read only once the user leaves.
                setResult(Activity.RESULT_OK)
            }

            override fun failure(error: APIError<*>) {
                // The marks are dropped by going back to the stored day, and no result is set.
                editAvailabilityAdapter.resetOnError(savedDay().slots)
                editAvailabilityAdapter.notifyDataSetChanged()
                setResetSaveVisibility(false)
            }
        })
    }
}
