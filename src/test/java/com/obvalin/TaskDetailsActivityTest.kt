/*
 * Checks the task details screen against the backend's JSON. It covers what the screen shows and
 * how the positive and negative actions move a task's status. It also covers the checks that stop
 * a move: notes, custom fields, customer OTP, success radius, pickup order, deleted tasks and
 * sequential tasks. The private helpers forward to one TaskScreen, which owns the backend and the
 * home screen. Each test edits the data in the lambda given to openTask, opens a row of the home
 * list, taps, waits with idleUntil, and then reads both the screen text and the backend's status.
 * The statuses used pair 0 with Assigned, 7 with Accepted, 1 with Started, 4 with Arrived, 2 with
 * Successful and 3 with Failed.
 */
package com.obvalin

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.stubs.ShadowGoogleMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TaskDetailsActivityTest {
    private val screen = TaskScreen()

    @After
    fun tearDown() = screen.close()

    private fun task(data: JsonObject, jobId: String) = screen.task(jobId, data)

    private fun agent(data: JsonObject) = screen.agent(data)

    private fun status(jobId: String) = screen.status(jobId)

    private fun rows(list: RecyclerView) = screen.rows(list)

    /**
     * Row 0 of the home list is task 9001 and row 1 is task 9002, as the status and address checks
     * in these tests show.
     */
    private fun openTask(row: Int, change: (JsonObject) -> Unit = {}) = screen.open(row, change)

    private val backend get() = screen.backend

    private val home get() = screen.home

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog()

    @Test
    fun openedTaskShowsItsDetailsAndUnknownTaskLeaves() {
        val task = openTask(1)
        assertEquals("Corso Como 5, Milano", text(task, R.id.tvAddress))
        assertTrue(text(task, R.id.tvTimeAndType).contains("Delivery"))
        assertEquals("Anna Bianchi", text(task, R.id.tvName))
        assertTrue(text(task, R.id.tv_order_id).endsWith("ORD-1002"))
        assertEquals("Leave at the porter", text(task, R.id.tvDescription))
        assertEquals("Assigned", text(task, R.id.tvTaskStatus))
        assertEquals("Ring twice", task.findViewById<View>(R.id.llNotes).findViewById<EditText>(R.id.etCustomFieldValue).text.toString())

        val unknown = android.content.Intent(home, TaskDetailsActivity::class.java).putExtra("job_id", "4040")
        // A job id the backend does not know makes the screen finish as soon as it is set up.
        assertTrue(Robolectric.buildActivity(TaskDetailsActivity::class.java, unknown).setup().get().isFinishing)
    }

    @Test
    fun positiveActionsMoveTaskThroughItsStatuses() {
        // With the accept and arrived fields turned on, four taps walk 9001 from 0 through 7, 1
        // and 4 to 2.
        val task = openTask(0) {
            task(it, "9001").add("app_optional_fields", JsonParser.parseString(
                "[{\"label\":\"accept\",\"value\":1},{\"label\":\"arrived\",\"value\":1}]"))
        }
        for ((status, shown) in listOf(7 to "Accepted", 1 to "Started", 4 to "Arrived", 2 to "Successful")) {
            task.findViewById<View>(R.id.rlPositiveAction).performClick()
            assertTrue(idleUntil { status("9001") == status })
            // The last step can finish the screen before its text changes, hence the isFinishing
            // escape. The expected label is the failure message.
            assertTrue(shown, idleUntil { text(task, R.id.tvTaskStatus) == shown || task.isFinishing })
        }
        // Each of the four status changes adds one history entry.
        assertEquals(4, task(backend.data, "9001").getAsJsonArray("task_history").size())
        assertTrue(task.isFinishing)
        // The task screen's result is handed to the home screen by hand, and its first row must
        // then end in Successful.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(task).resultIntent)
        assertTrue(idleUntil { rows(home.findViewById(R.id.rvTasks))[0].endsWith("Successful") })
    }

    private fun startedTask(data: JsonObject, vararg properties: Pair<String, Any>) = screen.startedTask(data, *properties)

    @Test
    fun failingTaskAsksForReasonAndSendsIt() {
        val task = openTask(0) { startedTask(it) }
        task.findViewById<View>(R.id.btnNegativeAction).performClick()
        idleFor(100)
        val dialog = latestDialog() as AlertDialog
        // Picks the reason at list position 1. The backend's first history entry must end with
        // that reason's text, Address not found, and the status must become 3.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { status("9001") == 3 })
        assertTrue(task(backend.data, "9001").getAsJsonArray("task_history")[0].asJsonObject.get("description").asString.endsWith("Address not found"))
        assertTrue(idleUntil { task.isFinishing || text(task, R.id.tvTaskStatus) == "Failed" })
    }

    @Test
    fun missingMandatoryNotesStopCompletion() {
        val task = openTask(0) { startedTask(it, "app_optional_fields" to "[{\"label\":\"notes\",\"value\":1,\"required\":1}]") }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        // The refusal shows a dialog and sends nothing, so after a fixed wait the status is still
        // 1.
        idleFor(500)
        val message = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("Add notes"))
        assertEquals(1, status("9001"))
    }

    @Test
    fun emptyRequiredCustomFieldStopsCompletion() {
        val task = openTask(0) {
            startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Receiver_name\",\"data_type\":\"Text\",\"required\":\"1\"}]}")
        }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        idleFor(500)
        val message = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The required field's label Receiver_name must appear in the message as Receiver name.
        assertTrue(message, message.contains("Receiver name"))
        assertEquals(1, status("9001"))
    }

    @Test
    fun customerOtpGateRefusesWrongCodeAndAcceptsRightOne() {
        val task = openTask(0) {
            // With the customer OTP required and the task's otp 4321, a wrong code clears the
            // field and leaves status 1. The matching code moves the task to 2.
            agent(it).getAsJsonObject("fleetInfo").addProperty("verify_otp_before_job_status", 2)
            agent(it).getAsJsonObject("fleetInfo").addProperty("isCustomerOtpEnabled", true)
            startedTask(it, "isOtpNotVerified" to true, "isAdminTask" to true, "otp" to "\"4321\"")
        }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { latestDialog() is AlertDialog })
        val dialog = latestDialog() as AlertDialog
        // The dialog's input is found by searching its view tree, because the test does not know
        // its id.
        val code = findEditText(dialog.window!!.decorView)!!
        code.setText("1111")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { code.text.isEmpty() })
        assertEquals(1, status("9001"))
        code.setText("4321")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { status("9001") == 2 })
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun completingOutsideSuccessRadiusIsRefused() {
        // With a 100 metre radius, completion must be refused by a snackbar. The wait afterwards
        // confirms that no change reached the backend.
        val task = openTask(0) { startedTask(it, "successful_radius" to 100) }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { AppTestSupport.snackbarText(task.findViewById(R.id.tvAddress))?.startsWith("You should be within 100 meters") == true })
        idleFor(500)
        assertEquals(1, status("9001"))
    }

    @Test
    fun deliveryWaitsForItsPickup() {
        val task = openTask(1) {
            // Both tasks share a relationship. Completing 9002 must raise a dialog that mentions
            // pickup and leave its status at 0.
            task(it, "9001").addProperty("pickup_delivery_relationship", "rel-1")
            task(it, "9002").addProperty("pickup_delivery_relationship", "rel-1")
        }
        assertEquals("Corso Como 5, Milano", text(task, R.id.tvAddress))
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { latestDialog() is AlertDialog })
        val message = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("pickup"))
        assertEquals(0, status("9002"))
    }

    @Test
    fun startingDeliveryOfUnfinishedPickupOffersThePickup() {
        val task = openTask(1) {
            // 9002 names 9003 as its pickup, and 9003 gets job type 0. The dialog's negative
            // button keeps 9002 Assigned. The positive button switches the screen to 9003's
            // address, still without moving 9002.
            task(it, "9002").addProperty("pickup_job_id", "9003")
            task(it, "9003").addProperty("job_type", 0)
        }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { latestDialog() is AlertDialog })
        val cancel = latestDialog() as AlertDialog
        assertTrue(cancel.findViewById<TextView>(android.R.id.message)!!.text.contains("pickup"))
        cancel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(500)
        assertEquals(0, status("9002"))
        assertEquals("Assigned", text(task, R.id.tvTaskStatus))

        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        // The second dialog is told from the first by identity.
        assertTrue(idleUntil { latestDialog() !== cancel })
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { text(task, R.id.tvAddress) == "Via Torino 9, Milano" })
        assertEquals(0, status("9002"))
    }

    @Test
    fun changingATaskDeletedMeanwhileShowsWhyAndGoesHome() {
        val task = openTask(0)
        // The task is deleted in the backend after the screen has opened, so the next change
        // fails. The home list then keeps only the Delivery row.
        backend.deleteTask("agent@fleet.example", "9001")
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(AppTestSupport.snackbarShows(task.findViewById(R.id.tvAddress), "This task has been deleted."))
        assertTrue(idleUntil { task.isFinishing })
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(task).resultIntent)
        assertTrue(idleUntil { rows(home.findViewById(R.id.rvTasks)).size == 1 })
        assertTrue(rows(home.findViewById(R.id.rvTasks))[0].contains("Delivery"))
    }

    @Test
    fun changeTheBackendRefusesShowsWhyAndGivesTheControlsBack() {
        val task = openTask(0) {
            // With OTP verification set to 1 and an otp on the task, the change is refused. The
            // message must show, the action must come back, the progress bar must hide and the
            // status must stay 0.
            agent(it).getAsJsonObject("fleetInfo").addProperty("verify_otp_before_job_status", 1)
            task(it, "9001").addProperty("otp", "1234")
        }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(AppTestSupport.snackbarShows(task.findViewById(R.id.tvAddress), "The customer's OTP must be verified first."))
        assertTrue(idleUntil { task.findViewById<View>(R.id.rlPositiveAction).visibility == View.VISIBLE })
        assertEquals(View.GONE, task.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(0, status("9001"))
    }

    @Test
    fun taskOpenedWhileAnotherIsInProgressShowsWhyItCannotMove() {
        val task = openTask(1) {
            // With sequential tasks on, 9001 already Started and both tasks related, opening 9002
            // must show the in-progress message and hide both the slider and the positive action.
            agent(it).getAsJsonObject("fleetInfo").addProperty("isSequentialTask", true)
            for (id in listOf("9001", "9002")) task(it, id).addProperty("pickup_delivery_relationship", "rel-1")
            task(it, "9001").addProperty("job_status", 1)
            task(it, "9002").addProperty("job_type", 0)
        }
        assertTrue(AppTestSupport.snackbarShows(task.findViewById(R.id.tvAddress), "Please complete the task in progress first."))
        assertEquals(View.GONE, task.findViewById<View>(R.id.layoutSlider).visibility)
        assertEquals(View.GONE, task.findViewById<View>(R.id.rlPositiveAction).visibility)
    }

    @Test
    fun completingRoutedTaskOpensNextTaskOfRoute() {
        // Both tasks are on route R7 and 9001 is already Started. Completing 9001 must keep the
        // screen open and load 9002, whose address is Corso Como 5.
        val task = openTask(0) {
            for (id in listOf("9001", "9002")) {
                task(it, id).addProperty("route_id", "R7")
                task(it, id).addProperty("isRoutedTask", true)
            }
            task(it, "9001").addProperty("job_status", 1)
        }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { status("9001") == 2 })
        assertTrue(idleUntil { text(task, R.id.tvAddress) == "Corso Como 5, Milano" })
        assertTrue(!task.isFinishing)
    }

    @Test
    fun mapShowsTaskMarkerAndRouteFromAgent() {
        val task = openTask(0)
        // The map shows when the agent swipes the task's sheet down.
        BottomSheetBehavior.from(task.findViewById<View>(R.id.frameBottomSheet)).state = BottomSheetBehavior.STATE_COLLAPSED
        // googleMap is private, so it is read by reflection and its shadow extracted, whose
        // markers and polylines the test then reads.
        val map: ShadowGoogleMap = Shadow.extract(task.javaClass.getDeclaredField("googleMap").let { it.isAccessible = true; it.get(task) })
        assertTrue(idleUntil { map.markers.isNotEmpty() && map.polylines.isNotEmpty() })
        // The task marker sits at latitude 45.47, the latitude the navigation test also uses. The
        // route begins at latitude 45.46 and ends at longitude 9.18.
        assertEquals(45.47, map.markers[0].position.latitude, 1e-6)
        val route = map.polylines[0].points
        assertEquals(45.46, route.first().latitude, 1e-6)
        assertEquals(9.18, route.last().longitude, 1e-6)
    }
}
