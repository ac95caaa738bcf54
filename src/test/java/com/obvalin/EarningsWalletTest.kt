/*
 * Robolectric tests for the earnings, wallet and incentive screens, each opened from the home
 * screen's popup menu. Before sign-in, each test seeds the backend data with completed tasks. A
 * change callback handed to TaskScreen.signIn edits that data. The menu item's click listener is
 * then fired through the popup's shadow, and the screen is built from the intent the home activity
 * recorded. Helpers lay out recycler views at a fixed size so their children exist, and read the
 * week chart's bar labels by resource name. setUp resets AppTestSupport before each test, and
 * tearDown closes the shared screen.
 */
package com.obvalin

import android.view.View
import android.widget.GridView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.AgentWalletActivity
import com.obvalin.activities.EarningDetailsActivity
import com.obvalin.activities.EarningsActivity
import com.obvalin.activities.IncentiveActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class EarningsWalletTest {
    private val screen = TaskScreen()
    /**
     * Read once per test instance, so every date a test derives agrees with the days that were
     * seeded.
     */
    private val today = LocalDate.now()
    /**
     * Bar index of today in a Monday-first week: dayOfWeek.value runs from 1 for Monday to 7 for
     * Sunday, so Wednesday (3) gives bar 2.
     */
    private val todayBar = today.dayOfWeek.value - 1

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() = screen.close()

    /**
     * A completed task of the agent on the day, earning the amount.
     */
    private fun completed(data: JsonObject, jobId: String, day: LocalDate, earned: Double) {
        // Adds a task with job_status 2 to the agent's task array. LocalDate prints as yyyy-MM-dd,
        // so job_time reads like "<date> 08:00:00". The single "Base fare" earning holds the
        // Double as text, so 1.0 becomes "1.0".
        screen.agent(data).getAsJsonArray("tasks").add(JsonParser.parseString(
            """{"job_id": "$jobId", "job_status": 2, "job_type": 1, "job_time": "$day 08:00:00", "fields": {},
                "earnings": [{"display_name": "Base fare", "value": "$earned"}]}"""))
    }

    /**
     * Signs in with the seed change and waits 500 ms. It then opens the popup menu and calls its
     * item listener directly instead of tapping a menu row. nextStartedActivity consumes the
     * recorded intent, so each opening reads it once.
     */
    private fun <T : android.app.Activity> openFromMenu(item: Int, screenClass: Class<T>, change: (JsonObject) -> Unit): T {
        val home = screen.signIn(change)
        idleFor(500)
        home.findViewById<View>(R.id.ivMenu).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        return Robolectric.buildActivity(screenClass, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun rows(list: RecyclerView, id: Int): List<String> {
        // measure(0, 0) passes UNSPECIFIED specs. The 480×4000 layout then creates children only
        // for rows that fit in that height, and only those rows are read.
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    private fun bar(activity: android.app.Activity, index: Int): String {
        val value = activity.findViewById<TextView>(activity.resources.getIdentifier("tvBarValue$index", "id", activity.packageName))
        // A hidden value reads as "", so an empty bar never matches an amount.
        return if (value.visibility == View.VISIBLE) value.text.toString() else ""
    }

    @Test
    fun earningsShowTheWeekTheDaysAndTheTaskDetails() {
        // Picks another day of the same Monday-based week: tomorrow when today is Monday,
        // otherwise that week's Monday. On a Thursday (bar 3) this is today minus 3 days.
        val otherDay = if (todayBar == 0) today.plusDays(1) else today.minusDays(todayBar.toLong())
        val earnings = openFromMenu(R.id.menuEarnings, EarningsActivity::class.java) { data ->
            for (i in 1..5) completed(data, "910$i", today, i.toDouble())
            completed(data, "9106", otherDay, 6.0)
            // Exactly seven days back has the same weekday, so this task lands on today's bar
            // index in the previous week.
            completed(data, "9107", today.minusDays(7), 4.0)
        }
        // idleUntil returns whether the condition came true, so assertTrue fails when the bar or
        // the loading flag never settles.
        assertTrue(idleUntil { bar(earnings, todayBar) == "15.0" && !earnings.loading })
        assertEquals("6.0", bar(earnings, otherDay.dayOfWeek.value - 1))
        assertEquals("21.00", earnings.tvTotalEarnings.text.toString())
        val list = earnings.findViewById<RecyclerView>(R.id.recyclerview)
        // Only five of the six tasks of this week are listed at first. Scrolling to the end is
        // what brings in the sixth.
        assertEquals(5, list.adapter!!.itemCount)
        list.scrollBy(0, 5000)
        assertTrue(idleUntil { list.adapter!!.itemCount == 6 && !earnings.loading })

        // The bar's tappable container is looked up by name, llBar plus the index, the same way
        // bar() finds its label.
        earnings.findViewById<View>(earnings.resources.getIdentifier("llBar$todayBar", "id", earnings.packageName)).performClick()
        assertTrue(idleUntil { !earnings.loading })
        assertEquals((1..5).map { "ID 910$it" }.toSet(), rows(list, R.id.tvTaskId).toSet())
        // The first row is expected to be task 9101, whose only earning is 1.0.
        list.getChildAt(0).findViewById<View>(R.id.rlTask).performClick()
        val details = Robolectric.buildActivity(EarningDetailsActivity::class.java, shadowOf(earnings).nextStartedActivity).setup().get()
        assertEquals("Base fare: 1.0", (details.findViewById<android.widget.LinearLayout>(R.id.llEarnings).getChildAt(0) as TextView).text.toString())
        // Another day's bar, then the first again: each tap selects its own day.
        for ((index, shown) in listOf(otherDay.dayOfWeek.value - 1 to setOf("ID 9106"), todayBar to (1..5).map { "ID 910$it" }.toSet())) {
            earnings.findViewById<View>(earnings.resources.getIdentifier("llBar$index", "id", earnings.packageName)).performClick()
            assertTrue(idleUntil { !earnings.loading })
            assertEquals(shown, rows(list, R.id.tvTaskId).toSet())
        }

        // The previous week holds only task 9107, so today's bar index shows its 4.0.
        earnings.findViewById<View>(R.id.tvPreWeek).performClick()
        assertTrue(idleUntil { bar(earnings, todayBar) == "4.0" && !earnings.loading })
        assertEquals(listOf("ID 9107"), rows(list, R.id.tvTaskId))
        // Moving forward again restores the current week's figure of 15.0.
        earnings.findViewById<View>(R.id.tvNextWeek).performClick()
        assertTrue(idleUntil { bar(earnings, todayBar) == "15.0" && !earnings.loading })
        // In a week of last month no date is marked as today's.
        repeat(ChronoUnit.WEEKS.between(today.minusMonths(1).with(DayOfWeek.MONDAY), today.with(DayOfWeek.MONDAY)).toInt()) {
            earnings.findViewById<View>(R.id.tvPreWeek).performClick()
            assertTrue(idleUntil { !earnings.loading })
        }
        // A bar date drawn in black is what marks today, so none may have that colour here.
        assertTrue(earnings.barDateList.none { it.currentTextColor == earnings.getColor(R.color.black) })
    }

    @Test
    fun walletShowsTheDayFilteredAndAnotherDayFromTheCalendar() {
        // One completed task earning 12.5 is seeded for today.
        val wallet = openFromMenu(R.id.menuWallet, AgentWalletActivity::class.java) { data -> completed(data, "9101", today, 12.5) }
        val list = wallet.findViewById<RecyclerView>(R.id.rvTransactionList)
        // Three transactions are expected for today: task 9101 plus the PAYOUT-7 and FUEL-3
        // entries that the filters below pick out.
        assertTrue(idleUntil { list.adapter?.itemCount == 3 })
        // The comma is swapped for a dot so the check holds in a locale that writes decimal
        // commas.
        assertEquals("2.50", wallet.findViewById<TextView>(R.id.tvWalletBalanceValue).text.toString().replace(',', '.'))
        assertEquals("25.00", wallet.findViewById<TextView>(R.id.tvCreditBalanceValue).text.toString().replace(',', '.'))

        val grid = wallet.findViewById<GridView>(R.id.gvCalendar)
        // Opens the calendar and lays the grid out at an exact width of 480, so its cells exist. A
        // null day taps no cell. Otherwise the cell tapped is the first whose text equals the day
        // and that has a click listener, which skips a matching number that cannot be tapped. View
        // Tasks is pressed last.
        fun viewDay(day: String?) {
            wallet.findViewById<View>(R.id.llDate).performClick()
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
            grid.layout(0, 0, 480, 2000)
            if (day != null) (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text == day && it.hasOnClickListeners() }.performClick()
            wallet.findViewById<View>(R.id.btnViewTasks).performClick()
        }
        // Shimmer gone, three rows and data visible, and the date label containing today's day
        // padded to two digits, so day 5 is checked as "05".
        fun showsToday() = idleUntil {
            wallet.findViewById<View>(R.id.shimmer_view_container).visibility == View.GONE && list.adapter?.itemCount == 3 &&
                wallet.findViewById<View>(R.id.llTransactionData).visibility == View.VISIBLE && wallet.findViewById<TextView>(R.id.tvDate).text.contains(today.dayOfMonth.toString().padStart(2, '0'))
        }
        // Some other day of this month: the 1st, or the 2nd when today is the 1st.
        val day = if (today.dayOfMonth == 1) "2" else "1"
        // View Transactions with no day tapped keeps the loaded day; a day chosen while another
        // still loads is loaded once that ends.
        viewDay(null)
        assertTrue(showsToday())
        viewDay(day)
        // Today is chosen straight after the other day, with no idling in between, so the second
        // choice arrives while the first still loads.
        viewDay(today.dayOfMonth.toString())
        idleFor(1000)
        assertTrue(showsToday())

        // Opens the filter panel and taps the given ids, then sets the search keyword and applies.
        // The fixed waits give the panel's animations time to finish. The result is each row
        // reference's text before its first space, or empty when the data section is hidden.
        fun filter(vararg taps: Int, keyword: String = ""): List<String> {
            idleFor(600)
            wallet.findViewById<View>(R.id.llFilterIcon).performClick()
            idleFor(700)
            for (tap in taps) wallet.findViewById<View>(tap).performClick()
            wallet.findViewById<TextView>(R.id.etSearch).text = keyword
            wallet.findViewById<View>(R.id.btnApplyFilter).performClick()
            idleFor(700)
            idleUntil { wallet.findViewById<View>(R.id.shimmer_view_container).visibility == View.GONE }
            val shown = wallet.findViewById<RecyclerView>(R.id.rvTransactionList)
            return if (wallet.findViewById<View>(R.id.llTransactionData).visibility == View.VISIBLE) rows(shown, R.id.tvTransactionReference).map { it.substringBefore(" ") } else emptyList()
        }
        // Filter choices persist between calls, which is why later calls first tap a clear option
        // before picking another type.
        assertEquals(listOf("PAYOUT-7"), filter(R.id.rl_filter_transaction_debit))
        assertEquals(listOf("FUEL-3"), filter(R.id.rl_clear_transaction_type, R.id.rl_filter_wallet_credit))
        // The keyword 91 keeps only the task reference 9101.
        assertEquals(listOf("9101"), filter(R.id.rl_clear_wallet_type, keyword = "91"))
        // Debit together with the keyword 91 leaves no rows, and the hidden data section yields an
        // empty list.
        assertEquals(emptyList<String>(), filter(R.id.rl_filter_transaction_debit, keyword = "91"))

        // The other day has no transactions, so the empty state shows and the date label no longer
        // shows today.
        viewDay(day)
        assertTrue(idleUntil { wallet.findViewById<View>(R.id.llNoDataFound).visibility == View.VISIBLE && !wallet.findViewById<TextView>(R.id.tvDate).text.contains(today.dayOfMonth.toString().padStart(2, '0')) })
    }

    @Test
    fun incentivesShowTodaysPlanAndTheHistory() {
        // Two tasks are seeded today and three yesterday, each earning 3.0.
        val incentives = openFromMenu(R.id.menuIncentives, IncentiveActivity::class.java) { data ->
            completed(data, "9101", today, 3.0)
            completed(data, "9102", today, 3.0)
            for (i in 3..5) completed(data, "910$i", today.minusDays(1), 3.0)
        }
        // The text view may be absent until the pager creates its page, hence the safe call. Two
        // tasks today are expected to show $5.0 earned, with one more task needed for the $15.0
        // goal.
        assertTrue(idleUntil { incentives.findViewById<TextView>(R.id.tvIncentiveEarned)?.text.toString() == "$5.0" })
        assertEquals("Tasks completed: 2", incentives.findViewById<TextView>(R.id.tvTasksCompleted).text.toString())
        assertEquals("Complete 1 more tasks to earn $15.0.", incentives.findViewById<TextView>(R.id.tvNextGoal).text.toString())
        val history = incentives.findViewById<RecyclerView>(R.id.rvIncentiveHistory)
        // The history is expected to hold a single entry of $15.0.
        assertEquals(listOf("$15.0"), rows(history, R.id.totalIncentiveTV))

        // Recreated, the screen shows its data on the pages the pager restored.
        val recreated = Robolectric.buildActivity(IncentiveActivity::class.java, incentives.intent).setup().recreate().get()
        assertTrue(idleUntil { recreated.findViewById<TextView>(R.id.tvIncentiveEarned)?.text.toString() == "$5.0" })
    }
}
