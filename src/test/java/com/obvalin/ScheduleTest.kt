/*
 * Tests the weekly availability grid and its per-day editor against backend data reached through
 * TaskScreen. openSchedule signs in, by default adding an action of type 3, opens the schedule
 * from the home menu and waits until availabilityData is loaded. The helpers lay each RecyclerView
 * out at a fixed size so view holders exist, then read cells, status dots and texts by adapter
 * position. editDay opens a day from a grid cell, and savedSlots reads what the backend stored for
 * a date. AppTestSupport.reset runs before each test, and the screen is closed after it.
 */
package com.obvalin

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.AppTestSupport.snackbarShows
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.adapter.EditAvailabilityAdapter
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.utility.DateUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val screen = TaskScreen()
    /**
     * Drawable ids compared against the resource each status view's background was created from.
     */
    private val unavailable = R.drawable.unavailable_oval
    private val available = R.drawable.available_oval
    private val busy = R.drawable.busy_oval

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() = screen.close()

    /**
     * Adds {"actionType":3} to fleet_actions. withoutEditPermissionTheDayDoesNotOpen passes an
     * empty change instead and expects no editor to open.
     */
    private fun scheduleRule(data: JsonObject) =
        screen.agent(data).getAsJsonObject("fleetInfo").getAsJsonArray("fleet_actions").add(JsonParser.parseString("{\"actionType\":3}"))

    private fun openSchedule(change: (JsonObject) -> Unit = { scheduleRule(it) }): ScheduleActivity {
        val home = screen.signIn(change)
        home.findViewById<View>(R.id.ivMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menuSchedule))
        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idleUntil { schedule.availabilityData != null }
        return schedule
    }

    private fun laidOut(activity: Activity, id: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(id)
        // An unlaid RecyclerView binds no holders. Measuring 4200 px wide with an unspecified
        // height spec (0) and laying it out gives bound holders for the positions the tests ask
        // for.
        list.measure(View.MeasureSpec.makeMeasureSpec(4200, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 4200, list.measuredHeight)
        return list
    }

    /**
     * The grid is filled row by row, 7 days per hour, so position = hour*7 + day; for example day
     * 1 at hour 12 is 12*7+1 = 85.
     */
    private fun cell(schedule: ScheduleActivity, day: Int, hour: Int): View =
        laidOut(schedule, R.id.rvAvailability).findViewHolderForAdapterPosition(hour * 7 + day)!!.itemView

    /**
     * Four status views per cell. Each is mapped to its background's resource id, so a whole hour
     * compares as one list.
     */
    private fun dots(schedule: ScheduleActivity, day: Int, hour: Int): List<Int> = cell(schedule, day, hour).let { cell ->
        listOf(R.id.vStatus, R.id.vStatus2, R.id.vStatus3, R.id.vStatus4).map { shadowOf(cell.findViewById<View>(it).background).createdFromResId }
    }

    private fun text(activity: Activity, list: Int, position: Int, view: Int): String =
        laidOut(activity, list).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(view).text.toString()

    private fun editDay(schedule: ScheduleActivity, day: Int): EditScheduleActivity {
        cell(schedule, day, 12).performClick()
        val opened = shadowOf(schedule).nextStartedActivityForResult
        // The schedule starts the editor for a result with request code 528. The result is later
        // handed back through receiveResult.
        assertEquals(528, opened.requestCode)
        return Robolectric.buildActivity(EditScheduleActivity::class.java, opened.intent).setup().get()
    }

    /**
     * Clicks rlChild inside the slot's row, the view whose click changes that slot.
     */
    private fun tapSlot(edit: EditScheduleActivity, slot: Int) =
        laidOut(edit, R.id.rvSlots).findViewHolderForAdapterPosition(slot)!!.itemView.findViewById<View>(R.id.rlChild).performClick()

    /**
     * Days are keyed by LocalDate.toString(), the ISO yyyy-MM-dd form. The result is null when the
     * backend has no days object or no entry for that date.
     */
    private fun savedSlots(day: LocalDate) =
        screen.agent().getAsJsonObject("availability").getAsJsonObject("days")?.getAsJsonArray(day.toString())

    @Test
    fun scheduleShowsTheWeekFromTheBackend() {
        val schedule = openSchedule()
        // Row 0 of the date header is today, formatted with the same pattern through DateUtils.
        assertEquals(DateUtils.getInstance().getTodaysDate("EEE dd MMM"), text(schedule, R.id.rvDates, 0, R.id.tvDate))
        // The hour column has one row per hour, so position 9 reads 09:00 AM.
        assertEquals("09:00 AM", text(schedule, R.id.rvHours, 9, R.id.tvTime))
        assertEquals(listOf(unavailable, unavailable, unavailable, unavailable), dots(schedule, 0, 8))
        assertEquals(listOf(available, available, busy, available), dots(schedule, 0, 10))
        assertEquals(listOf(busy, available, available, available), dots(schedule, 1, 11))
    }

    @Test
    fun editedDayIsSavedAndShown() {
        val schedule = openSchedule()
        val edit = editDay(schedule, 1)
        // The editor lists quarter-hour slots: 48 = 12*4 is 12:00 PM, and 81 = 20*4+1 is the
        // second quarter of hour 20.
        assertEquals("12:00 PM", text(edit, R.id.rvHours, 48, R.id.tvTime))
        tapSlot(edit, 48)
        tapSlot(edit, 81)
        // Any change shows the reset/save bar, and a finished save hides it again.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.llResetSave).visibility)
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(idleUntil { edit.findViewById<View>(R.id.llResetSave).visibility == View.GONE })
        // Tapping flipped the two slots: slot 48 is stored as 0 and slot 81 as 1 for tomorrow.
        assertEquals(listOf(0, 1), listOf(48, 81).map { savedSlots(LocalDate.now().plusDays(1))!![it].asInt })

        // Hands the editor's result code back to the schedule so it reloads. Then dot 0 of hour 12
        // turns unavailable and dot 1 of hour 20 available, matching slots 48 and 81.
        shadowOf(schedule).receiveResult(edit.intent, shadowOf(edit).resultCode, null)
        assertTrue(idleUntil { dots(schedule, 1, 12)[0] == unavailable })
        assertEquals(available, dots(schedule, 1, 20)[1])
    }

    @Test
    fun withoutEditPermissionTheDayDoesNotOpen() {
        val schedule = openSchedule {}
        cell(schedule, 1, 12).performClick()
        // Neither a grid cell nor the date header opens the editor without the action-type-3
        // entry.
        laidOut(schedule, R.id.rvDates).getChildAt(1).performClick()
        assertNull(shadowOf(schedule).nextStartedActivity)
    }

    @Test
    fun refusedSaveGoesBackToTheSavedDay() {
        val edit = editDay(openSchedule(), 1)
        // Edit permission is withdrawn in the backend after the editor opened, so only the save
        // request is refused.
        screen.agent().getAsJsonObject("availability").addProperty("is_edit", false)
        tapSlot(edit, 48)
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(snackbarShows(edit.findViewById(R.id.rvSlots), "You are not allowed to edit your schedule."))
        val slots = laidOut(edit, R.id.rvSlots).adapter as EditAvailabilityAdapter
        // After the refusal, the adapter's slot 48 is back to its saved AVAILABLE status and the
        // bar is hidden, as at the start.
        assertEquals(AvailableStatus.AVAILABLE.status, slots.getSlots()[48].availableStatus)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.llResetSave).visibility)
    }
}
