/*
 * Drives the task screen's call, navigation, menu, id and completion actions. Each test checks
 * what the action leaves behind: a started activity or service, data in the backend, the
 * clipboard, or a DownloadManager request. A test opens a task through a TaskScreen, optionally
 * editing the backend's JSON in the lambda first. It then plays the other side of each hand-off
 * itself, building the started activity or service from its intent and passing its result back
 * with receiveResult. The screen is closed after every test.
 */
package com.obvalin

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.InvoiceWebView
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaskEarningDetailsActivity
import com.obvalin.services.DownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TaskActionsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own screen.
     */
    private val screen = TaskScreen()

    @After
    fun tearDown() = screen.close()

    /**
     * Taps the overflow button as a user would, then hands the item straight to the activity's
     * menu listener; the RoboMenuItem carries only the item id.
     */
    private fun menu(task: TaskDetailsActivity, item: Int) {
        task.findViewById<View>(R.id.ivMoreOptions).performClick()
        task.onMenuItemClick(RoboMenuItem(item))
    }

    @Test
    fun callOpensTheDialerOrAsksTheBackendForAMaskedCall() {
        // Row 0 of the home list is task 9001, as the backend checks below show.
        var task = screen.open(0) { screen.startedTask(it) }
        task.findViewById<View>(R.id.rlCall).performClick()
        // Without masking, the call button starts a plain tel: intent with the task's phone
        // number.
        assertEquals("tel:+39021234567", shadowOf(task).nextStartedActivity.dataString)

        // The change is made in the backend's copy of task 9001 and the screen is reopened to load
        // it. The same tap then must set mask_calls on that task, show a dialog and start no
        // dialer.
        screen.task("9001").addProperty("isMaskingEnabled", true)
        task = screen.reopen(task)
        task.findViewById<View>(R.id.rlCall).performClick()
        assertTrue(idleUntil { screen.task("9001").has("mask_calls") })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, shadowOf(task).nextStartedActivity)
    }

    @Test
    fun navigateOpensTheMapsAppAtTheTask() {
        val task = screen.open(0) { screen.startedTask(it) }
        task.findViewById<View>(R.id.fabNavigation).performClick()
        assertEquals("google.navigation:q=45.47,9.18", shadowOf(task).nextStartedActivity.dataString)
    }

    @Test
    fun exportedPdfIsDownloadedByTheDownloadService() {
        val task = screen.open(0) { screen.startedTask(it) }
        shadowOf(task.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        menu(task, R.id.menu_export_task)
        // The service is started only after asynchronous work, so the test waits until one is
        // queued before taking it.
        assertTrue(idleUntil { shadowOf(task.application).peekNextStartedService() != null })
        val download = shadowOf(task.application).nextStartedService
        val url = download.getStringExtra("download_path")!!
        // The download path must name a file the backend holds, whose bytes begin with a PDF
        // header.
        assertTrue(screen.backend.file(url)!!.decodeToString().startsWith("%PDF-1.4"))

        // Robolectric only records a started service, so it is created and run by hand. It must
        // queue exactly one DownloadManager request for the same URL.
        Robolectric.buildService(DownloadService::class.java, download).create().startCommand(0, 1)
        val downloads = task.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertTrue(idleUntil { shadowOf(downloads).requestCount == 1 })
        assertEquals(url, shadowOf(shadowOf(downloads).getRequest(0)).uri.toString())
    }

    @Test
    fun relatedTasksAreListedAndTheChosenOneIsShown() {
        // All three tasks get the same relationship and a related count of 3, so the related-tasks
        // list is expected to show three rows.
        val task = screen.open(0) {
            for (jobId in listOf("9001", "9002", "9003")) {
                screen.task(jobId, it).addProperty("pickup_delivery_relationship", "PDR-7")
                screen.task(jobId, it).addProperty("related_job_type", 1)
                screen.task(jobId, it).addProperty("related_job_count", 3)
            }
        }
        menu(task, R.id.menu_related_task)
        val started = shadowOf(task).nextStartedActivityForResult
        // The related screen must be started for a result with request code 531.
        assertEquals(531, started.requestCode)
        val related = Robolectric.buildActivity(RelatedTaskActivity::class.java, started.intent).setup().get()
        val list = related.findViewById<RecyclerView>(R.id.rvTasks)
        assertTrue(idleUntil { screen.rows(list).size == 3 })
        idleFor(600)
        list.getChildAt(1).findViewById<View>(R.id.rlTask).performClick()
        // The related screen's result, set by tapping the second row, is passed back by hand. The
        // task screen must then hold and show task 9002.
        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(related).resultIntent)
        assertEquals("9002", task.currentTask!!.job_id)
        assertEquals("9002", task.findViewById<TextView>(R.id.tvTaskId).text.toString())
    }

    @Test
    fun completedTaskShowsWhatItEarnsAndItsInvoice() {
        var task = screen.open(0) {
            // With invoicing on, completing task 9001 opens the earnings screen. Its total must be
            // 3.50 + 2.10 = 5.60, and the invoice page must later show the customer charge of
            // 7.90.
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("invoicingModuleStatus", 1)
            screen.startedTask(it, "earnings" to "[{\"display_name\":\"Base fare\",\"value\":\"3.50\"},{\"display_name\":\"Distance\",\"value\":\"2.10\"}]",
                "customer_charges" to "[{\"display_name\":\"Delivery\",\"value\":\"7.90\"}]")
        }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { shadowOf(task).peekNextStartedActivityForResult()?.requestCode == 535 })
        val earnings = Robolectric.buildActivity(TaskEarningDetailsActivity::class.java, shadowOf(task).nextStartedActivityForResult.intent).setup().get()
        assertEquals("5.60", earnings.findViewById<TextView>(R.id.tvTotal).text.toString())
        earnings.findViewById<View>(R.id.btnContinue).performClick()
        // Continuing from the earnings screen finishes the task screen, so it is reopened to reach
        // the invoice button.
        shadowOf(task).receiveResult(Intent(task, TaskEarningDetailsActivity::class.java), Activity.RESULT_OK, shadowOf(earnings).resultIntent)
        assertTrue(task.isFinishing)

        task = screen.reopen(task)
        task.findViewById<View>(R.id.btnViewInvoice).performClick()
        assertTrue(idleUntil { shadowOf(task).peekNextStartedActivityForResult()?.requestCode == 533 })
        val invoice = Robolectric.buildActivity(InvoiceWebView::class.java, shadowOf(task).nextStartedActivityForResult.intent).setup().get()
        // The invoice is HTML loaded with loadDataWithBaseURL. The page itself is the assertion
        // message, so a failure prints it.
        val page = shadowOf(invoice.findViewById<WebView>(R.id.webViewInvoice)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("Invoice for task 9001") && page.contains("7.90"))
    }

    @Test
    fun tappingTheTaskIdCopiesIt() {
        val task = screen.open(0)
        task.findViewById<View>(R.id.tvTaskId).performClick()
        val clipboard = task.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Tapping the id puts the plain job id on the clipboard as the first item.
        assertEquals("9001", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun editedFieldIsSavedAndShownOnTheTaskScreen() {
        var task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Receiver_name\",\"data_type\":\"Text\",\"data\":\"Anna\"}]}")
        }
        menu(task, R.id.menu_edit_task)
        val started = shadowOf(task).nextStartedActivityForResult
        assertEquals(551, started.requestCode)
        val edit = Robolectric.buildActivity(EditTaskActivity::class.java, started.intent).setup().get()
        // Save is tapped once before the field is changed and once after. Only the typed value,
        // Anna Bianchi, must reach the backend as the field's fleet_data.
        edit.findViewById<View>(R.id.llEditSave).performClick()
        edit.findViewById<EditText>(R.id.etCustomFieldValue).setText("Anna Bianchi")
        idleFor(600)
        edit.findViewById<View>(R.id.llEditSave).performClick()
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(idleUntil { shadowOf(edit).resultIntent != null })
        assertEquals("Anna Bianchi", screen.task("9001").getAsJsonObject("fields").getAsJsonArray("custom_field")[0].asJsonObject.get("fleet_data").asString)
        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // The edit's result finishes the task screen. Reopening it must show the stored value in
        // the custom field.
        assertTrue(task.isFinishing)

        task = screen.reopen(task)
        assertEquals("Anna Bianchi", task.findViewById<EditText>(R.id.etCustomFieldValue).text.toString())
    }
}
