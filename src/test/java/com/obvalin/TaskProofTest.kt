package com.obvalin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.gson.JsonObject
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.TaskDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskProofTest {
    private val screen = TaskScreen()

    @After
    fun tearDown() = screen.close()

    private fun history(): List<JsonObject> = screen.task("9001").getAsJsonArray("task_history")?.map { it.asJsonObject } ?: emptyList()

    private fun rowText(list: LinearLayout, index: Int) = list.getChildAt(index).findViewById<EditText>(R.id.etCustomFieldValue)

    /**
     * Types the text into the row and saves it; done once the backend has answered.
     */
    private fun save(list: LinearLayout, index: Int, text: String) {
        val row = list.getChildAt(index)
        row.findViewById<EditText>(R.id.etCustomFieldValue).setText(text)
        row.findViewById<View>(R.id.tvSave).performClick()
        assertTrue(idleUntil { !row.findViewById<EditText>(R.id.etCustomFieldValue).isEnabled })
    }

    @Test
    fun notesAreAddedEditedAndDeletedAndStayOnTheTask() {
        var task = screen.open(0) { screen.startedTask(it) }
        val notes = task.findViewById<LinearLayout>(R.id.llNotes)
        task.findViewById<View>(R.id.rlAddNotes).performClick()
        notes.getChildAt(0).findViewById<View>(R.id.tvSave).performClick()
        AppTestSupport.idle()
        assertEquals(task.getString(R.string.please_enter_note_value), AppTestSupport.snackbarText(notes))
        assertTrue(history().isEmpty())

        save(notes, 0, "Gate code 12")
        assertTrue(idleUntil { history().size == 1 })
        task.findViewById<View>(R.id.rlAddNotes).performClick()
        save(notes, 0, "Call on arrival")
        assertTrue(idleUntil { history().size == 2 })

        notes.getChildAt(1).findViewById<View>(R.id.tvEdit).performClick()
        save(notes, 1, "Gate code 34")
        assertTrue(idleUntil { history().any { it.get("type").asString == "text_updated" && it.get("description").asString == "Gate code 34" } })
        notes.getChildAt(0).findViewById<View>(R.id.tvDelete).performClick()
        assertTrue(idleUntil { history().size == 1 && notes.childCount == 1 })

        task = screen.reopen(task)
        val shown = task.findViewById<LinearLayout>(R.id.llNotes)
        assertEquals(1, shown.childCount)
        assertEquals("Gate code 34", rowText(shown, 0).text.toString())
    }

    @Test
    fun barcodesAreTypedOrScannedAndDeliveryCheckMatchesTaskBarcode() {
        val task = screen.open(0) { screen.startedTask(it) }
        val barcodes = task.findViewById<LinearLayout>(R.id.llBarcode)
        task.findViewById<View>(R.id.rlBarCode).performClick()
        save(barcodes, 0, "8001234567890")
        assertTrue(idleUntil { history().any { it.get("type").asString == "barcode_added" && it.get("description").asString == "8001234567890" } })

        task.findViewById<View>(R.id.rlBarCode).performClick()
        barcodes.getChildAt(0).findViewById<View>(R.id.tvScan).performClick()
        val scan = Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13")
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, scan)
        assertTrue(idleUntil { history().count { it.get("type").asString == "barcode_added" } == 2 })
        assertEquals("4006381333931", rowText(barcodes, 0).text.toString())
    }

    @Test
    fun deliveryBarcodeCheckAcceptsOnlyTheTaskBarcode() {
        val task = screen.open(0) {
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("automatic_barcode", true)
            screen.startedTask(it, "barcode" to "\"ABC123\"")
        }
        for ((scanned, verified) in listOf("XYZ999" to false, "ABC123" to true)) {
            task.findViewById<View>(R.id.scanBarCodeIVAtDelivery).performClick()
            val scan = Intent().putExtra("SCAN_RESULT", scanned).putExtra("SCAN_RESULT_FORMAT", "CODE_128")
            shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, scan)
            AppTestSupport.idle()
            assertEquals(verified, task.currentTask!!.isBarcodeVerified)
            if (!verified) assertEquals(task.getString(R.string.invalid_barcode), AppTestSupport.snackbarText(task.findViewById(R.id.tvAddress)))
        }
    }
}
