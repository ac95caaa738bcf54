package com.obvalin

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.CheckListActivity
import com.obvalin.activities.TaskDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomFieldsTest {
    private val screen = TaskScreen()

    @After
    fun tearDown() = screen.close()

    private fun field(label: String) = screen.task("9001").getAsJsonObject("fields").getAsJsonArray("custom_field")
        .first { it.asJsonObject.get("label").asString == label }.asJsonObject

    /**
     * Opens the field for editing, types the value and saves it.
     */
    private fun enter(fields: LinearLayout, index: Int, value: String) {
        val row = fields.getChildAt(index)
        row.findViewById<View>(R.id.llEditSave).performClick()
        row.findViewById<EditText>(R.id.etCustomFieldValue).setText(value)
        row.findViewById<View>(R.id.llEditSave).performClick()
    }

    @Test
    fun textFieldsSendValuesTheirTypeAcceptsAndShowThemAgain() {
        var task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Receiver_name\",\"data_type\":\"Text\"}," +
                "{\"label\":\"Boxes\",\"data_type\":\"Number\"},{\"label\":\"Contact\",\"data_type\":\"Email\"}]}")
        }
        val fields = task.findViewById<LinearLayout>(R.id.llCustomFields)
        assertEquals(3, fields.childCount)
        enter(fields, 0, "Anna Bianchi")
        assertTrue(idleUntil { field("Receiver_name").get("fleet_data")?.asString == "Anna Bianchi" })
        enter(fields, 1, "three")
        assertTrue(AppTestSupport.snackbarShows(fields, task.getString(R.string.enter_numeric_values_only)))
        enter(fields, 2, "not-an-address")
        assertTrue(AppTestSupport.snackbarShows(fields, task.getString(R.string.please_enter_valid_email_text)))
        assertTrue(!field("Boxes").has("fleet_data") && !field("Contact").has("fleet_data"))

        task = screen.reopen(task)
        val shown = task.findViewById<LinearLayout>(R.id.llCustomFields)
        assertEquals("Anna Bianchi", shown.getChildAt(0).findViewById<EditText>(R.id.etCustomFieldValue).text.toString())
    }

    /**
     * The checklist as its row opens it, with its first box.
     */
    private fun checklist(task: TaskDetailsActivity): Pair<CheckListActivity, CheckBox> {
        task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(2).performClick()
        val started = shadowOf(task).nextStartedActivityForResult
        assertEquals(521, started.requestCode)
        val checklist = Robolectric.buildActivity(CheckListActivity::class.java, started.intent).setup().get()
        val items = checklist.findViewById<RecyclerView>(R.id.rvCheckList)
        items.measure(0, 0)
        items.layout(0, 0, 480, 2000)
        return checklist to items.getChildAt(0).findViewById(R.id.cbCheckListItem)
    }

    @Test
    fun choiceFieldsSendEachChoiceAndShowItAgain() {
        var task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Signed_for\",\"data_type\":\"Checkbox\"}," +
                "{\"label\":\"Door\",\"data_type\":\"Dropdown\",\"data\":\"Front, Back\"},{\"label\":\"Checks\",\"data_type\":\"Checklist\"," +
                "\"data\":\"[{\\\"value\\\":\\\"Seal intact\\\",\\\"check\\\":false}]\"}]}")
        }
        var fields = task.findViewById<LinearLayout>(R.id.llCustomFields)
        (fields.getChildAt(0) as CheckBox).performClick()
        assertTrue(idleUntil { field("Signed_for").get("fleet_data")?.asString == "true" })
        val door = (fields.getChildAt(1) as LinearLayout).getChildAt(1) as Spinner
        door.setSelection(2)
        assertTrue(idleUntil { field("Door").get("fleet_data")?.asString == "Back" })
        val (checklist, box) = checklist(task)
        box.performClick()
        assertTrue(idleUntil { field("Checks").get("fleet_data")?.asString?.contains("\"check\":true") == true })
        checklist.onBackPressed()
        shadowOf(task).receiveResult(Intent(task, CheckListActivity::class.java), Activity.RESULT_OK, shadowOf(checklist).resultIntent)

        task = screen.reopen(task)
        fields = task.findViewById(R.id.llCustomFields)
        assertTrue((fields.getChildAt(0) as CheckBox).isChecked)
        assertEquals("Back", ((fields.getChildAt(1) as LinearLayout).getChildAt(1) as Spinner).selectedItem)
        assertTrue(checklist(task).second.isChecked)
    }

    @Test
    fun dateFieldSendsPickedDateAndShowsItAgain() {
        var task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Delivery_date\",\"data_type\":\"Date\"}]}")
        }
        task.findViewById<View>(R.id.rootCustomFieldCalendar).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2026, 11, 24)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { field("Delivery_date").get("fleet_data")?.asString == "2026/12/24" })

        task = screen.reopen(task)
        val value = task.findViewById<TextView>(R.id.tvCustomFieldValue).text.toString()
        // The fleet's date format, dd-MMM-yy by default, in the app's language.
        assertTrue(value, value.startsWith("24-") && value.endsWith("-26"))
    }
}
