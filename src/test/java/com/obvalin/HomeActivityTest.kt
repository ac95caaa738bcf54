/*
 * Robolectric tests for the home screen's task list, the offers screen and the popup menu, all run
 * against a test backend that TaskScreen serves. Each test signs in through TaskScreen, optionally
 * editing the seed data first. It then acts on views and starts any follow-up activity from the
 * intent the shadow recorded. Some tests change or stop the backend midway, through
 * screen.backend, to check how the screens react. The rows helper reads the address of each
 * laid-out row from whichever list the activity has.
 */
package com.obvalin

import android.os.Looper
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.AgentWalletActivity
import com.obvalin.activities.CapacityActivity
import com.obvalin.activities.DynamicSideMenuWebView
import com.obvalin.activities.EarningsActivity
import com.obvalin.activities.HeatMapActivity
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.activities.TaskDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val screen = TaskScreen()
    /**
     * A getter, so each use reads screen.backend at that moment rather than a copy taken at
     * construction.
     */
    private val backend get() = screen.backend

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() = screen.close()

    /**
     * Waits for the first rows but asserts nothing, so a test that needs them checks them itself.
     */
    private fun signInToHome(): HomeActivity {
        val home = screen.signIn()
        idleUntil { rows(home).isNotEmpty() }
        return home
    }

    private fun rows(activity: android.app.Activity): List<String> {
        // The home screen lists tasks in rvTasks, and any other activity passed here is read
        // through rvNewTasks.
        val list = activity.findViewById<RecyclerView>(if (activity is HomeActivity) R.id.rvTasks else R.id.rvNewTasks)
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
        // mapNotNull drops children that have no address view, so the result holds task rows only.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvAddress)?.text?.toString() }
    }

    @Test
    fun homeListsTasksOfChosenDayOrEmptyState() {
        val home = signInToHome()
        // The two tasks seeded for the sign-in day, in list order.
        assertEquals(listOf("Bakery Rossi, Via Roma 1, Milano", "Anna Bianchi, Corso Como 5, Milano"), rows(home))

        // One day forward lists a single task, and a second step forward shows the empty-state
        // view.
        home.findViewById<View>(R.id.ivNextDate).performClick()
        assertTrue(idleUntil { rows(home) == listOf("Luca Verdi, Via Torino 9, Milano") })

        home.findViewById<View>(R.id.ivNextDate).performClick()
        assertTrue(idleUntil { home.findViewById<View>(R.id.tvNoTasks).visibility == View.VISIBLE })
        assertEquals(emptyList<String>(), rows(home))
    }

    @Test
    fun aTaskOfARouteBeyondTheRouteColoursIsListed() {
        // Marks task 9001 as routed with route number 11. The test then expects both rows listed
        // and the routed label visible.
        val home = screen.signIn { screen.task("9001", it).apply { addProperty("isRoutedTask", true); addProperty("routeNumber", 11); addProperty("route_id", "11") } }
        assertTrue(idleUntil { rows(home).size == 2 })
        assertEquals(View.VISIBLE, home.findViewById<TextView>(R.id.tvRoutedTask).visibility)
    }

    @Test
    fun tappingTaskOpensTaskScreenForItsJob() {
        val home = signInToHome()
        // Child 1 is the second row, which belongs to job 9002.
        home.findViewById<RecyclerView>(R.id.rvTasks).getChildAt(1).findViewById<View>(R.id.rlTask).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals("9002", opened.getStringExtra("job_id"))
    }

    @Test
    fun offeredTasksCanBeAcceptedOrDeclined() {
        val home = signInToHome()
        home.findViewById<View>(R.id.tvNewTasks).performClick()
        val offersIntent = shadowOf(home).nextStartedActivity
        assertEquals(NewTaskActivity::class.java.name, offersIntent.component!!.className)
        val offers = Robolectric.buildActivity(NewTaskActivity::class.java, offersIntent).setup().get()
        assertTrue(idleUntil { rows(offers).size == 2 })
        val list = offers.findViewById<RecyclerView>(R.id.rvNewTasks)
        idleFor(1000)
        // After one second of idling, the first offer's countdown must read 01 or 02 minutes and
        // two valid seconds digits.
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.tvTimer).text.matches(Regex("0[12]:[0-5]\\d")))

        list.getChildAt(1).findViewById<View>(R.id.llDecline).performClick()
        assertTrue(idleUntil { rows(offers) == listOf("Marta Neri, Via Dante 3, Milano") })
        // Declining also removes the offer from the backend data, leaving one.
        assertTrue(backend.data.getAsJsonArray("agents")[0].asJsonObject.getAsJsonArray("offers").size() == 1)

        list.getChildAt(0).findViewById<View>(R.id.llAccept).performClick()
        // Accepting finishes the offers screen. Its result is then delivered to home by hand,
        // because the test starts each activity itself.
        assertTrue(idleUntil { offers.isFinishing })
        shadowOf(home).receiveResult(offersIntent, android.app.Activity.RESULT_OK, shadowOf(offers).resultIntent)
        assertTrue(idleUntil { rows(home).contains("Marta Neri, Via Dante 3, Milano") })
    }

    @Test
    fun decliningAGroupRemovesItsTasksOfBothSections() {
        val home = screen.signIn {
            // Adds a third task, 9103 on Via Torino, to the second offer's tasks.
            screen.agent(it).getAsJsonArray("offers")[1].asJsonObject.getAsJsonArray("tasks").add(JsonParser.parseString(
                "{\"job_id\": \"9103\", \"job_status\": 6, \"job_type\": 0, \"job_time\": \"TODAY 16:30:00\", \"customerName\": \"Luca Verdi\", \"jobAddress\": \"Via Torino 2, Milano\", \"just_now\": 1}"))
        }
        idleUntil { rows(home).isNotEmpty() }
        home.findViewById<View>(R.id.tvNewTasks).performClick()
        val offers = Robolectric.buildActivity(NewTaskActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Three task rows are expected, while the adapter count tested below is 5, so two of its
        // items carry no address.
        assertTrue(idleUntil { rows(offers).size == 3 })
        val list = offers.findViewById<RecyclerView>(R.id.rvNewTasks)
        // An exact height of 300 lays out only part of the list, which is the short screen the
        // scroll below relies on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 300)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvAddress)?.text?.contains("Via Torino") == true }
            .findViewById<View>(R.id.llDecline).performClick()
        // On a short screen, scrolled as soon as the list holds fewer tasks, before anything else runs.
        while (list.adapter!!.itemCount == 5) shadowOf(Looper.getMainLooper()).runOneTask()
        list.scrollBy(0, 3000)
        assertTrue(idleUntil { rows(offers) == listOf("Marta Neri, Via Dante 3, Milano") })
    }

    @Test
    fun acceptingAnOfferDeletedMeanwhileShowsWhyAndReloadsOffers() {
        val home = signInToHome()
        home.findViewById<View>(R.id.tvNewTasks).performClick()
        val offers = Robolectric.buildActivity(NewTaskActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue(idleUntil { rows(offers).size == 2 })
        // The offer is removed from the backend after the list has loaded, so the screen still
        // offers it when Accept is tapped.
        backend.data.getAsJsonArray("agents")[0].asJsonObject.getAsJsonArray("offers").remove(1)
        offers.findViewById<RecyclerView>(R.id.rvNewTasks).getChildAt(1).findViewById<View>(R.id.llAccept).performClick()
        assertTrue(AppTestSupport.snackbarShows(offers.findViewById(R.id.rvNewTasks), "This task has been deleted."))
        assertTrue(idleUntil { rows(offers) == listOf("Marta Neri, Via Dante 3, Milano") })
    }

    @Test
    fun acceptingATaxiOfferThatFailsClosesItsProgress() {
        // Marks the first task of the second offer as a taxi task.
        val home = screen.signIn { screen.agent(it).getAsJsonArray("offers")[1].asJsonObject.getAsJsonArray("tasks")[0].asJsonObject.addProperty("is_taxi_task", true) }
        idleUntil { rows(home).isNotEmpty() }
        home.findViewById<View>(R.id.tvNewTasks).performClick()
        val offers = Robolectric.buildActivity(NewTaskActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue(idleUntil { rows(offers).size == 2 })
        // With the backend stopped, accepting the taxi offer cannot reach it. The check is that
        // the not-connected snackbar shows and the latest dialog is no longer showing.
        backend.stop()
        offers.findViewById<RecyclerView>(R.id.rvNewTasks).getChildAt(1).findViewById<View>(R.id.llAccept).performClick()
        assertTrue(AppTestSupport.snackbarShows(offers.findViewById(R.id.rvNewTasks), offers.getString(R.string.not_connected_to_internet_text)))
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun menuEntriesOpenTheirScreensAndLogoutSignsOut() {
        val home = signInToHome()
        // Item id 0 stands for the menu entry that opens DynamicSideMenuWebView.
        val screens = mapOf(
            R.id.menuEarnings to EarningsActivity::class.java, R.id.menuWallet to AgentWalletActivity::class.java,
            R.id.menuHeatMap to HeatMapActivity::class.java, R.id.menuCapacity to CapacityActivity::class.java,
            R.id.menuSchedule to ScheduleActivity::class.java, R.id.menuNotifications to NotificationsActivity::class.java,
            R.id.menuProfile to ProfileActivity::class.java, 0 to DynamicSideMenuWebView::class.java
        )
        // The loop variable shadows the screen field inside the loop, and each started screen is
        // set up to check that it opens.
        for ((item, screen) in screens) {
            home.findViewById<View>(R.id.ivMenu).performClick()
            val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
            val opened = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, opened.component!!.className)
            Robolectric.buildActivity(screen, opened).setup()
        }

        home.findViewById<View>(R.id.ivMenu).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menuLogout))
        // Logging out starts the launcher asynchronously, so the test waits for a recorded intent
        // before reading it.
        assertTrue(idleUntil { shadowOf(home).peekNextStartedActivity() != null })
        val launcher = shadowOf(home).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, launcher.component!!.className)
        assertTrue(launcher.getBooleanExtra("manual_logout", false))
        // Logout also clears the agent's access_token in the backend data.
        assertTrue(!backend.data.getAsJsonArray("agents")[0].asJsonObject.has("access_token"))
    }
}
