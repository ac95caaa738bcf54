/*
 * Robolectric tests for the screens beyond home: capacity, notifications, the menu web page, the
 * heat map, created tasks with editing, and the taxi flow. Each test signs in through TaskScreen,
 * then opens a screen from the popup menu's recorded intent. After that it changes backend data or
 * calls listeners directly to check how the screen updates. Refresh listeners and map data are
 * reached through ReflectionHelpers and ShadowGoogleMap, because the views do not expose them.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.TextView
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.grantPermissions
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.AppTestSupport.startBackend
import com.obvalin.activities.CapacityActivity
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.activities.DynamicSideMenuWebView
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.HeatMapActivity
import com.obvalin.stubs.ShadowGoogleMap
import com.obvalin.activities.TaxiActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MoreScreensTest {
    private val screen = TaskScreen()

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() = screen.close()

    /**
     * Returns the intent instead of an activity, so each test builds the screen itself. The 600 ms
     * wait comes before the menu is opened.
     */
    private fun openFromMenu(home: HomeActivity, item: Int): Intent {
        idleFor(600)
        home.findViewById<View>(R.id.ivMenu).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        return shadowOf(home).nextStartedActivity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun capacityShowsBackendFiguresAndRefreshUpdatesThem() {
        val home = screen.signIn()
        val capacity = Robolectric.buildActivity(CapacityActivity::class.java, openFromMenu(home, R.id.menuCapacity)).setup().get()
        assertTrue(idleUntil { text(capacity, R.id.tvAvailableCapacityText) == "7" })
        assertEquals("10", text(capacity, R.id.tvTotalCapacityText))

        // Once task 9001 is marked status 2, a refresh must raise available capacity to 8.
        screen.task("9001").addProperty("job_status", 2)
        val swipe = capacity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called as a pull would call it.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertTrue(idleUntil { text(capacity, R.id.tvAvailableCapacityText) == "8" })
    }

    @Test
    fun notificationsListTasksUpdatedOrDeletedOnBackend() {
        val home = screen.signIn()
        // Task 9002 is changed and 9001 deleted after sign-in, so the notifications screen has
        // both changes to list.
        screen.backend.updateTask("agent@fleet.example", "9002", JsonParser.parseString("{\"jobAddress\":\"Corso Como 7, Milano\"}").asJsonObject)
        screen.backend.deleteTask("agent@fleet.example", "9001")
        val notifications = Robolectric.buildActivity(NotificationsActivity::class.java, openFromMenu(home, R.id.menuNotifications)).setup().get()
        val list = notifications.findViewById<RecyclerView>(R.id.rvTasks)
        // Each row reads as its address followed by its status text.
        val rows = { list.measure(0, 0); list.layout(0, 0, 480, 2000); (0 until list.childCount).map { text(list.getChildAt(it), R.id.tvAddress) + " " + text(list.getChildAt(it), R.id.tvTaskStatus) } }
        assertTrue(idleUntil { rows() == listOf("Bakery Rossi, Via Roma 1, Milano Deleted", "Anna Bianchi, Corso Como 7, Milano Updated") })
    }

    @Test
    fun menuWebPageOpensAndReloads() {
        val home = screen.signIn()
        val page = Robolectric.buildActivity(DynamicSideMenuWebView::class.java, openFromMenu(home, 0)).setup().get()
        val webView = page.findViewById<WebView>(R.id.webViewInvoice)
        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        assertEquals("Fleet news", text(page, R.id.tvLabel))
        assertEquals("https://fleet.example/news", shadowOf(webView).lastLoadedUrl)
        // The shadow loads no page, so the finish callback is called by hand. That call is what
        // swaps the shimmer for the page.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://fleet.example/news")
        assertEquals(View.VISIBLE, swipe.visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.shimmer_view_container).visibility)

        // A refresh shows the shimmer again and hides the page until the next finish.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.shimmer_view_container).visibility)
        assertEquals(View.GONE, swipe.visibility)
    }

    /**
     * One entry per tile overlay, holding the number of points in its provider's mData. The list
     * is empty when nothing is drawn.
     */
    private fun drawnPoints(map: ShadowGoogleMap) = map.tileOverlays.map { ReflectionHelpers.getField<Collection<*>>(it.tileProvider, "mData").size }

    @Test
    fun heatMapDrawsJobLocationsByDayAndWeek() {
        // Gives task 9003 a location so it can appear on the map.
        val home = screen.signIn {
            screen.task("9003", it).addProperty("job_latitude", "45.49")
            screen.task("9003", it).addProperty("job_longitude", "9.2")
        }
        val heatMap = Robolectric.buildActivity(HeatMapActivity::class.java, openFromMenu(home, R.id.menuHeatMap)).setup().get()
        val map: ShadowGoogleMap = Shadow.extract(ReflectionHelpers.getField<Any>(heatMap, "googleMap"))
        val today = LocalDate.now()
        // Today's view is expected to draw one overlay of two points.
        assertTrue(idleUntil { drawnPoints(map) == listOf(2) })
        // The day label uses the English "dd MMM yyyy" pattern.
        assertEquals(today.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)), text(heatMap, R.id.tvCurrentWeek))

        heatMap.findViewById<View>(R.id.ivPreWeek).performClick()
        // The previous day has nothing to draw, so a snackbar shows and the overlays are cleared.
        assertTrue(AppTestSupport.snackbarShows(heatMap.window.decorView, "No data found"))
        assertEquals(emptyList<Int>(), drawnPoints(map))
        heatMap.findViewById<View>(R.id.ivNextWeek).performClick()
        assertTrue(idleUntil { drawnPoints(map) == listOf(2) })

        heatMap.findViewById<View>(R.id.btnCurrentFilter).performClick()
        heatMap.findViewById<View>(R.id.tvWeekly).performClick()
        // The weekly label spans today minus six days to today. On the 3rd of a month it starts
        // with 28, the day number of the previous month.
        val week = today.minusDays(6).format(DateTimeFormatter.ofPattern("dd", Locale.ENGLISH)) + "-" + today.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH))
        assertTrue(idleUntil { text(heatMap, R.id.tvCurrentWeek) == week })
        assertEquals(listOf(2), drawnPoints(map))
        // The next week begins tomorrow, the day of task 9003.
        heatMap.findViewById<View>(R.id.ivNextWeek).performClick()
        assertTrue(idleUntil { drawnPoints(map) == listOf(1) })
    }

    @Test
    fun heatMapControlsStayUsableAfterAFailedRequest() {
        val home = screen.signIn()
        val heatMap = Robolectric.buildActivity(HeatMapActivity::class.java, openFromMenu(home, R.id.menuHeatMap)).setup().get()
        assertTrue(idleUntil { heatMap.findViewById<View>(R.id.progressBar).visibility == View.GONE })
        // Stopping the backend makes the next heat-map request fail.
        screen.backend.stop()
        heatMap.findViewById<View>(R.id.ivPreWeek).performClick()
        assertTrue(idleUntil { heatMap.findViewById<View>(R.id.progressBar).visibility == View.GONE })
        // After the failed request the progress bar is gone and both navigation and filter
        // controls stay enabled.
        assertTrue(heatMap.findViewById<View>(R.id.ivNextWeek).isEnabled && heatMap.findViewById<View>(R.id.btnCurrentFilter).isEnabled)
    }

    @Test
    fun createdTasksListAndARowOpensForEditing() {
        val home = screen.signIn()
        val created = Robolectric.buildActivity(CreateTaskActivity::class.java, openFromMenu(home, R.id.menuCreatedTasks)).setup().get()
        val list = created.findViewById<RecyclerView>(R.id.rvTasks)
        val rows = { list.measure(0, 0); list.layout(0, 0, 480, 2000); (0 until list.childCount).map { text(list.getChildAt(it), R.id.tvAddress) } }
        // All three seeded tasks are listed, in order.
        assertTrue(idleUntil { rows() == listOf("Bakery Rossi, Via Roma 1, Milano", "Anna Bianchi, Corso Como 5, Milano", "Luca Verdi, Via Torino 9, Milano") })

        // Child 1 is task 9002. Its edit screen opens asynchronously, so the test waits for a
        // recorded intent.
        list.getChildAt(1).findViewById<View>(R.id.rlTask).performClick()
        assertTrue(idleUntil { shadowOf(created).peekNextStartedActivity() != null })
        val edit = shadowOf(created).nextStartedActivity
        assertEquals(EditTaskActivity::class.java.name, edit.component!!.className)
        assertEquals("9002", edit.getStringExtra("job_id"))
        // Task 9002 has no custom fields: the screen opens with none and saves.
        val editing = Robolectric.buildActivity(EditTaskActivity::class.java, edit).setup().get()
        editing.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(idleUntil { editing.isFinishing })
        // Saving finishes the edit screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editing).resultCode)
    }

    @Test
    fun signInOpensTaxiTaskInProgressAndMovesItOn() {
        // A new backend replaces the default one before sign-in. It marks the fleet as taxi and
        // holds a started taxi task.
        screen.backend = startBackend { data ->
            screen.agent(data).getAsJsonObject("fleetInfo").addProperty("isTaxiTask", true)
            screen.startedTask(data, "is_taxi_task" to true)
        }
        grantPermissions()
        // signInOnLauncher returns the intent that sign-in started, which here is the taxi screen.
        val opened = AppTestSupport.signInOnLauncher()
        assertEquals(TaxiActivity::class.java.name, opened.component!!.className)
        val taxi = Robolectric.buildActivity(TaxiActivity::class.java, opened).setup().get()
        assertEquals("Bakery Rossi", taxi.findViewById<TextView>(R.id.tvCustomerName).text.toString())

        taxi.findViewById<View>(R.id.btnPositiveAction).performClick()
        // The positive action must move task 9001 to status 2 on the backend. The button and
        // progress bar then hide and the status reads Successful.
        assertTrue(idleUntil { screen.status("9001") == 2 })
        assertTrue(idleUntil { taxi.findViewById<View>(R.id.btnPositiveAction).visibility == View.GONE && taxi.findViewById<View>(R.id.progressBar).visibility == View.GONE })
        assertEquals("Successful", taxi.findViewById<TextView>(R.id.tvTaskStatus).text.toString())
    }
}
