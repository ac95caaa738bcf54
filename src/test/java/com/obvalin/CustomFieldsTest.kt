/*
 * Runs Robolectric tests that take each kind of custom field on a task through the task screen as
 * a user would. They check the task data's fleet_data for what was sent, and some reopen the
 * screen to see the value shown again. Each test has the shared screen helper open task 9001 with
 * a field list it builds, taps or types into the row views, and hands results of started
 * activities back with receiveResult. It then polls the main looper with idleUntil until the
 * stored field changes. Between two snackbar messages a test lets the first one time out, and
 * before taps that come close together it moves the looper's clock on.
 */
package com.obvalin

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.CheckListActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.utility.placeapi.PlaceSearchActivity
import com.obvalin.activities.TableItemsActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.utility.ImageUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CustomFieldsTest {
    private val screen = TaskScreen()

    /**
     * JUnit runs this after every test, pass or fail, so each test's screen is closed before the
     * next one opens its own.
     */
    @After
    fun tearDown() = screen.close()

    /**
     * Finds the field with the label in task 9001's fields.custom_field array and returns that
     * object itself, so a test can read its fleet_data or change it in place; first throws
     * NoSuchElementException when no label matches.
     */
    private fun field(label: String) = screen.task("9001").getAsJsonObject("fields").getAsJsonArray("custom_field")
        .first { it.asJsonObject.get("label").asString == label }.asJsonObject

    /**
     * Opens the field for editing, types the value and saves it.
     */
    private fun enter(fields: LinearLayout, index: Int, value: String) {
        // Rows are the children of the fields layout in the order of the field list, so index 0 is
        // the first field given to startedTask.
        val row = fields.getChildAt(index)
        // The looper's clock moves 600 ms before each of the two taps on the edit and save button;
        // without the gaps both taps fall at the same clock time.
        AppTestSupport.idleFor(600)
        row.findViewById<View>(R.id.llEditSave).performClick()
        row.findViewById<EditText>(R.id.etCustomFieldValue).setText(value)
        AppTestSupport.idleFor(600)
        row.findViewById<View>(R.id.llEditSave).performClick()
    }

    @Test
    fun textFieldsSendValuesTheirTypeAcceptsAndShowThemAgain() {
        // The lambda adds the task through startedTask with three fields of text-like types: free
        // text, a number and an email.
        var task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Receiver_name\",\"data_type\":\"Text\"}," +
                "{\"label\":\"Boxes\",\"data_type\":\"Number\"},{\"label\":\"Contact\",\"data_type\":\"Email\"}]}")
        }
        val fields = task.findViewById<LinearLayout>(R.id.llCustomFields)
        // There is one row for each field in the list.
        assertEquals(3, fields.childCount)
        enter(fields, 0, "Anna Bianchi")
        // A valid text is sent as typed and lands in the field's fleet_data.
        assertTrue(idleUntil { field("Receiver_name").get("fleet_data")?.asString == "Anna Bianchi" })
        // A word in the number field is refused on the phone with a snackbar.
        enter(fields, 1, "three")
        assertTrue(AppTestSupport.snackbarShows(fields, task.getString(R.string.enter_numeric_values_only)))
        // The email snackbar would otherwise wait behind the one still shown.
        AppTestSupport.snackbarTimesOut()
        enter(fields, 2, "not-an-address")
        assertTrue(AppTestSupport.snackbarShows(fields, task.getString(R.string.please_enter_valid_email_text)))
        // Neither refused value was stored: both fields still lack a fleet_data key.
        assertTrue(!field("Boxes").has("fleet_data") && !field("Contact").has("fleet_data"))

        task = screen.reopen(task)
        val shown = task.findViewById<LinearLayout>(R.id.llCustomFields)
        assertEquals("Anna Bianchi", shown.getChildAt(0).findViewById<EditText>(R.id.etCustomFieldValue).text.toString())
    }

    /**
     * The checklist as its row opens it, with its first box.
     */
    private fun checklist(task: TaskDetailsActivity): Pair<CheckListActivity, CheckBox> {
        // The third row, index 2, is the checklist field; tapping it starts the checklist screen
        // for a result.
        task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(2).performClick()
        val started = shadowOf(task).nextStartedActivityForResult
        // 521 is the request code the task screen uses for the checklist.
        assertEquals(521, started.requestCode)
        val checklist = Robolectric.buildActivity(CheckListActivity::class.java, started.intent).setup().get()
        val items = checklist.findViewById<RecyclerView>(R.id.rvCheckList)
        // A RecyclerView creates its item views only in a layout pass, so the list is measured and
        // laid out by hand; 2000 pixels of height leave room for the items.
        items.measure(0, 0)
        items.layout(0, 0, 480, 2000)
        return checklist to items.getChildAt(0).findViewById(R.id.cbCheckListItem)
    }

    @Test
    fun choiceFieldsSendEachChoiceAndShowItAgain() {
        var task = screen.open(0) {
            // The dropdown's data is a comma-separated choice list, and the checklist's data is a
            // JSON array string of items with a value and a check flag, escaped twice because it
            // sits inside the field JSON.
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Signed_for\",\"data_type\":\"Checkbox\"}," +
                "{\"label\":\"Door\",\"data_type\":\"Dropdown\",\"data\":\"Front, Back\"},{\"label\":\"Checks\",\"data_type\":\"Checklist\"," +
                "\"data\":\"[{\\\"value\\\":\\\"Seal intact\\\",\\\"check\\\":false}]\"}]}")
        }
        var fields = task.findViewById<LinearLayout>(R.id.llCustomFields)
        (fields.getChildAt(0) as CheckBox).performClick()
        // A ticked checkbox is sent as the string true.
        assertTrue(idleUntil { field("Signed_for").get("fleet_data")?.asString == "true" })
        val door = (fields.getChildAt(1) as LinearLayout).getChildAt(1) as Spinner
        // The test expects spinner position 2 to be Back, the second choice in the data.
        door.setSelection(2)
        assertTrue(idleUntil { field("Door").get("fleet_data")?.asString == "Back" })
        val (checklist, box) = checklist(task)
        box.performClick()
        // The poll waits both for the checked item in the stored data and for the box to be
        // enabled.
        assertTrue(idleUntil { box.isEnabled && field("Checks").get("fleet_data")?.asString?.contains("\"check\":true") == true })
        // Going back sets the checklist's result intent, which is then handed to the task screen
        // as if the checklist had finished.
        checklist.onBackPressed()
        shadowOf(task).receiveResult(Intent(task, CheckListActivity::class.java), Activity.RESULT_OK, shadowOf(checklist).resultIntent)

        task = screen.reopen(task)
        fields = task.findViewById(R.id.llCustomFields)
        assertTrue((fields.getChildAt(0) as CheckBox).isChecked)
        assertEquals("Back", ((fields.getChildAt(1) as LinearLayout).getChildAt(1) as Spinner).selectedItem)
        // Opening the checklist from the reopened screen must show its first item ticked.
        assertTrue(checklist(task).second.isChecked)
    }

    @Test
    fun dateFieldSendsPickedDateAndShowsItAgain() {
        var task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Delivery_date\",\"data_type\":\"Date\"}]}")
        }
        // Tapping the calendar row opens a date picker dialog, read back as the latest dialog.
        task.findViewById<View>(R.id.rootCustomFieldCalendar).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so 11 is December and the value sent is 2026/12/24.
        picker.updateDate(2026, 11, 24)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { field("Delivery_date").get("fleet_data")?.asString == "2026/12/24" })

        task = screen.reopen(task)
        val value = task.findViewById<TextView>(R.id.tvCustomFieldValue).text.toString()
        // The fleet's date format, dd-MMM-yy by default, in the app's language.
        assertTrue(value, value.startsWith("24-") && value.endsWith("-26"))
    }

    /**
     * The field's fleet_data as text, or an empty string when there is none, so split and contains
     * work before the first upload.
     */
    private fun files(label: String) = field(label).get("fleet_data")?.asString.orEmpty()

    /**
     * Adds a file to the field in the row: a gallery picture to an image field, or a picked
     * document, then deletes the first file once both are uploaded.
     */
    private fun addTwoDeleteOne(task: TaskDetailsActivity, row: Int, label: String, name: String) {
        // Row 0 is handled as the image field and any other row as a document field, so the row
        // alone chooses between the two paths below.
        val field = task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(row)
        for (i in 1..2) {
            field.findViewById<View>(R.id.rlAddImages).performClick()
            // For the image row a chooser dialog opens first; item 1 of its list starts the
            // picker.
            if (row == 0) shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
            val request = shadowOf(task).nextStartedActivityForResult
            // The file name starts with the loop count, so the two files differ: 1door.jpg, then
            // 2door.jpg.
            val picked = File(task.filesDir, "$i$name")
            // A 64 by 48 JPEG is written for the image path; the document path writes a short text
            // whose last word is the loop count.
            if (row == 0) picked.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            else picked.writeText("%PDF-1.4 delivery note $i")
            shadowOf(task).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            // Each uploaded file adds one /files/ path: after the first upload split gives 2
            // parts, after the second 3.
            assertTrue(idleUntil { files(label).split("/files/").size == i + 1 })
        }
        val list = field.findViewById<RecyclerView>(R.id.rvImages)
        // The list is laid out again on every poll, since its rows appear only in a layout pass
        // once the adapter holds both files.
        assertTrue(idleUntil { list.measure(0, 0); list.layout(0, 0, 480, 200); list.childCount == 2 })
        // fleet_data holds a JSON array of paths; this takes the text of the first element, from
        // after the opening bracket and quote to the next quote.
        val first = files(label).substringAfter("[\"").substringBefore("\"")
        // Deleting asks for confirmation, and the dialog's positive button confirms it.
        list.getChildAt(0).findViewById<View>(R.id.llDeleteImage).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The other row, tapped before the list is laid out again, deletes no stale position.
        while (list.adapter!!.itemCount == 2) shadowOf(Looper.getMainLooper()).runOneTask()
        // The stale second row is tapped; the poll below then expects the first file gone and one
        // /files/ path left, split giving 2 parts.
        list.getChildAt(1).findViewById<View>(R.id.llDeleteImage).performClick()
        assertTrue(idleUntil { !files(label).contains(first) && files(label).split("/files/").size == 2 })
    }

    @Test
    fun imageAndDocumentFieldsUploadEachFileAndListIt() {
        var task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Door_photo\",\"data_type\":\"Image\"}," +
                "{\"label\":\"Delivery_note\",\"data_type\":\"Document\"}]}")
        }
        addTwoDeleteOne(task, 0, "Door_photo", "door.jpg")
        // Picking a document needs storage permissions, granted once the image row is done.
        shadowOf(task.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        addTwoDeleteOne(task, 1, "Delivery_note", "note.pdf")
        // The first remaining document comes from the second round, since the first was deleted,
        // so its bytes end with note 2.
        assertTrue(screen.backend.file(files("Delivery_note").substringAfter("[\"").substringBefore("\""))!!.decodeToString().endsWith("note 2"))

        task = screen.reopen(task)
        // After reopening, the document row must list only the one file kept.
        val documents = task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(1).findViewById<RecyclerView>(R.id.rvImages)
        documents.measure(0, 0)
        documents.layout(0, 0, 480, 200)
        assertEquals(1, documents.childCount)
    }

    /**
     * The clock moves 1000 ms before the tap on the scan button; the scanner's request is then
     * answered with the code under the SCAN_RESULT extra.
     */
    private fun scan(task: TaskDetailsActivity, code: String) {
        AppTestSupport.idleFor(1000)
        task.findViewById<View>(R.id.scanBarCodeIV).performClick()
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
    }

    @Test
    fun verifyBarcodeFieldAcceptsOnlyAnExpectedCode() {
        val task = screen.open(0) {
            // The field's data lists the expected codes as a JSON array string of objects with a
            // data key.
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Parcels\",\"data_type\":\"BarcodeVerification\"," +
                "\"data\":\"[{\\\"data\\\":\\\"PKG-001\\\"},{\\\"data\\\":\\\"PKG-002\\\"}]\"}]}")
        }
        // An unknown code comes first and must be refused with a snackbar; the second is an
        // expected code in lower case.
        for (code in listOf("XYZ-999", "pkg-002")) {
            scan(task, code)
            if (code == "XYZ-999") assertTrue(AppTestSupport.snackbarShows(task.findViewById(R.id.llCustomFields), task.getString(R.string.could_not_read_barcode)))
        }
        // The lower-case scan is accepted, marked verified and stored as scanned, so the match
        // ignores case while the stored text keeps the scan's own.
        assertTrue(idleUntil { field("Parcels").get("fleet_data")?.asString?.contains("\"isVerified\":1,\"fleetData\":\"pkg-002\"") == true })
        // The refused code was never written into the stored data.
        assertTrue(!field("Parcels").get("fleet_data").asString.contains("XYZ"))
    }

    /**
     * Opens a task with one audio field and grants microphone and storage permissions before the
     * record button is used.
     */
    private fun openAudioField(): TaskDetailsActivity {
        val task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Voice_note\",\"data_type\":\"Audio\"}]}")
        }
        shadowOf(task.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return task
    }

    /**
     * Recording lasts while the button is held: a down touch, the looper's clock moved on by
     * millis, then an up touch.
     */
    private fun record(button: View, millis: Long) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        AppTestSupport.idleFor(millis)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun audioFieldUploadsARecordedClipThatPlaysBackAndRefusesOneTooLarge() {
        val task = openAudioField()
        val button = task.findViewById<View>(R.id.recordBtn)
        // Five minutes of sound make a clip over the limit of 4500 KB.
        record(button, 300_000)
        // At the sizes checked below, about 16 bytes per millisecond, five minutes come to
        // 4,800,000 bytes, more than 4500 KB, which is 4,608,000 bytes.
        assertTrue(AppTestSupport.snackbarShows(button, task.getString(R.string.file_size_is_too_large)))
        assertTrue(!field("Voice_note").has("fleet_data"))
        // The refused clip is deleted before a new one is recorded.
        task.findViewById<View>(R.id.ivDeleteAudio).performClick()
        record(button, 3000)
        assertTrue(idleUntil { field("Voice_note").get("fleet_data")?.asString?.contains("/files/") == true })
        // For audio, fleet_data is the file path itself; three seconds give 48000 bytes, plus up
        // to 1600 more.
        assertTrue(screen.backend.file(field("Voice_note").get("fleet_data").asString)!!.size in 48000..49600)

        val player = task.findViewById<View>(R.id.ibStartPlayer)
        player.performClick()
        // The play button's tag holds its drawable, so it tells whether playback runs: pause while
        // playing, play once stopped.
        assertEquals(R.drawable.ic_pause, player.tag)
        player.performClick()
        assertEquals(R.drawable.ic_play, player.tag)
    }

    @Test
    fun tableRowsAreCompletedCanceledAndRevertedOnTheBackend() {
        // The head names the columns and each body row holds one cell per column; the status cell
        // starts at 0 in both rows.
        val table = "{\"head\":[{\"label\":\"Item\",\"type\":\"text\"},{\"label\":\"Status\",\"type\":\"status\"}]," +
            "\"body\":[[{\"data\":\"Box A\"},{\"data\":\"0\"}],[{\"data\":\"Box B\"},{\"data\":\"0\"}]]}"
        val task = screen.open(0) {
            val field = JsonObject().apply { addProperty("label", "Items"); addProperty("data_type", "Table"); addProperty("data", table) }
            screen.startedTask(it, "fields" to JsonObject().apply { add("custom_field", JsonArray().apply { add(field) }) })
        }
        // Tapping the table row starts the table screen for a result under request code 517.
        task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(0).performClick()
        val started = shadowOf(task).nextStartedActivityForResult
        assertEquals(517, started.requestCode)
        val rows = Robolectric.buildActivity(TableItemsActivity::class.java, started.intent).setup().get()
        val list = rows.findViewById<RecyclerView>(R.id.rvTableItems)
        // Lays the list out again before each tap so row views match the current data, taps twice,
        // then polls the stored table, parsed from fleet_data, for the row's status cell in column
        // 1.
        fun tap(row: Int, button: Int, status: String) {
            list.measure(0, 0)
            list.layout(0, 0, 480, 2000)
            // A second tap, before the next layout, is let go.
            repeat(2) { list.getChildAt(row).findViewById<View>(button).performClick() }
            assertTrue(idleUntil { field("Items").get("fleet_data")?.asString?.let {
                JsonParser.parseString(it).asJsonObject.getAsJsonArray("body")[row].asJsonArray[1].asJsonObject.get("data").asString } == status })
        }
        // Complete sets status 1, cancel sets 2 and revert sets 0, so after these three taps row 0
        // is back at 0 and row 1 stays at 2.
        tap(0, R.id.btnComplete, "1")
        tap(1, R.id.btnCancel, "2")
        tap(0, R.id.rlRevert, "0")
        // Reverting keeps the row's item text.
        assertEquals("Box A", (list.getChildAt(0).findViewById<EditText>(R.id.tvTableValue)).text.toString())

        // Back is pressed on each poll until the table screen has set its result.
        assertTrue(idleUntil { rows.onBackPressed(); shadowOf(rows).resultIntent != null })
        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(rows).resultIntent)
        // The handed-back result updates the task screen's own copy of the field, which must hold
        // row 1's canceled status.
        assertTrue(task.currentTask!!.fields.custom_field[0].fleet_data.contains("\"data\":\"2\""))
    }

    @Test
    fun conditionalFieldShowsTheFieldsOfTheChosenValueAndSendsThem() {
        val task = screen.open(0) {
            // A conditional dropdown lists, per value, the child fields it shows: one text field
            // for Neighbour and none for Reception.
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Left_with\",\"data_type\":\"Conditional-Dropdown\",\"childItemList\":[" +
                "{\"value\":\"Neighbour\",\"items\":[{\"label\":\"Neighbour_name\",\"data_type\":\"Text\"}]},{\"value\":\"Reception\",\"items\":[]}]}]}")
        }
        val field = task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(0) as LinearLayout
        (field.getChildAt(1) as Spinner).setSelection(1)
        // The test expects spinner position 1 to send Neighbour, the first value.
        assertTrue(idleUntil { field("Left_with").get("fleet_data")?.asString == "Neighbour" })
        // The row's third child holds the child fields of the chosen value, filled in once the
        // choice is handled.
        val children = field.getChildAt(2) as LinearLayout
        assertTrue(idleUntil { children.childCount == 1 })
        enter(children, 0, "Marco Rossi")
        // The child's value is stored inside the parent field's JSON, so the whole object's text
        // is searched.
        assertTrue(idleUntil { field("Left_with").toString().contains("\"fleet_data\":\"Marco Rossi\"") })
    }

    @Test
    fun tableLocationCellTakesAPlaceSearchedOnTheEditScreen() {
        // The table has one editable location column and one row whose cell is empty and editable.
        val table = "{\"head\":[{\"label\":\"Drop-off\",\"type\":\"location\",\"editable\":1}],\"body\":[[{\"data\":\"\",\"editable\":1}]]}"
        val task = screen.open(0) {
            // The agent's fleet info gets a map object with a key and an action list, and the data
            // gets a places list with one place, the only search result the test expects.
            screen.agent(it).getAsJsonObject("fleetInfo").add("map", JsonParser.parseString("{\"googleKey\":\"maps-key\"}"))
            screen.agent(it).getAsJsonObject("fleetInfo").add("fleet_actions", JsonParser.parseString("[{\"actionType\":1}]"))
            it.add("places", JsonParser.parseString("[{\"place_id\":\"p1\",\"name\":\"Duomo\",\"address\":\"Piazza del Duomo, Milano\",\"lat\":45.4642,\"lng\":9.19}]"))
            val field = JsonObject().apply { addProperty("label", "Stops"); addProperty("data_type", "Table"); addProperty("data", table) }
            screen.startedTask(it, "fields" to JsonObject().apply { add("custom_field", JsonArray().apply { add(field) }) })
        }
        // The edit screen is reached through the options button and the edit menu item, and is
        // started for a result.
        task.findViewById<View>(R.id.ivMoreOptions).performClick()
        task.onMenuItemClick(RoboMenuItem(R.id.menu_edit_task))
        val edit = Robolectric.buildActivity(EditTaskActivity::class.java, shadowOf(task).nextStartedActivityForResult.intent).setup().get()
        // In the edit screen the table row opens the table screen, whose location cell opens place
        // search under request code 520.
        edit.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(0).performClick()
        val tableRequest = shadowOf(edit).nextStartedActivityForResult
        val rows = Robolectric.buildActivity(TableItemsActivity::class.java, tableRequest.intent).setup().get()
        val list = rows.findViewById<RecyclerView>(R.id.rvTableItems)
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        list.getChildAt(0).findViewById<View>(R.id.llCustomTableField).performClick()
        val placeRequest = shadowOf(rows).nextStartedActivityForResult
        assertEquals(520, placeRequest.requestCode)
        val search = Robolectric.buildActivity(PlaceSearchActivity::class.java, placeRequest.intent).setup().get()
        val places = search.findViewById<RecyclerView>(R.id.rvSearchList)
        // The same term searched again after the field was cleared lists its places again.
        for (term in listOf("duomo", "", "duomo")) {
            // Each term is typed in turn; an empty field must list nothing and a term must list
            // the one place.
            search.findViewById<EditText>(R.id.etSearch).setText(term)
            assertTrue(idleUntil { places.measure(0, 0); places.layout(0, 0, 480, 2000); places.childCount == if (term.isEmpty()) 0 else 1 })
        }
        // Tapping the place sets the search screen's result, which is handed to the table screen
        // as the cell's value.
        places.getChildAt(0).performClick()
        assertTrue(idleUntil { shadowOf(search).resultIntent != null })
        shadowOf(rows).receiveResult(placeRequest.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        // The cell shows the place's name and address joined by a comma and a space.
        assertEquals("Duomo, Piazza del Duomo, Milano", list.getChildAt(0).findViewById<EditText>(R.id.tvTableValue).text.toString())

        // The table's result goes back to the edit screen, and only saving there sends the field
        // to be stored.
        rows.onBackPressed()
        shadowOf(edit).receiveResult(tableRequest.intent, Activity.RESULT_OK, shadowOf(rows).resultIntent)
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(idleUntil { field("Stops").get("fleet_data")?.asString?.contains("Piazza del Duomo") == true })
    }

    @Test
    fun verifyBarcodeRefusedByTheServerCanBeScannedAgain() {
        val task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Parcels\",\"data_type\":\"BarcodeVerification\"," +
                "\"data\":\"[{\\\"data\\\":\\\"PKG-001\\\"}]\"}]}")
        }
        // parcels is the field object in the task data itself, so changing its label changes what
        // later updates refer to.
        val parcels = field("Parcels")
        // Under another label the backend knows no such field and refuses the update.
        parcels.addProperty("label", "Gone")
        scan(task, "PKG-001")
        // The refusal text from the backend is shown in a snackbar.
        assertTrue(AppTestSupport.snackbarShows(task.findViewById(R.id.llCustomFields), "The task has no field"))
        parcels.addProperty("label", "Parcels")
        // With the label restored the same code is scanned again and this time must be stored as
        // verified.
        scan(task, "PKG-001")
        assertTrue(idleUntil { parcels.get("fleet_data")?.asString?.contains("\"isVerified\":1") == true })
    }

    @Test
    fun tableLocationCellKeepsItsPlaceWhenShown() {
        // The cell's data is a place object, an address under add and a position under latLng,
        // stored as a JSON string by addProperty.
        val place = "{\"add\":\"Piazza del Duomo, Milano\",\"latLng\":{\"latitude\":45.4642,\"longitude\":9.19}}"
        val table = JsonObject().apply {
            add("head", JsonParser.parseString("[{\"label\":\"Drop-off\",\"type\":\"location\",\"editable\":1},{\"label\":\"Status\",\"type\":\"status\"}]"))
            add("body", JsonParser.parseString("[[{\"editable\":1},{\"data\":\"0\"}]]").asJsonArray.also { it[0].asJsonArray[0].asJsonObject.addProperty("data", place) })
        }
        val task = screen.open(0) {
            val field = JsonObject().apply { addProperty("label", "Stops"); addProperty("data_type", "Table"); addProperty("data", table.toString()) }
            screen.startedTask(it, "fields" to JsonObject().apply { add("custom_field", JsonArray().apply { add(field) }) })
        }
        task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(0).performClick()
        val rows = Robolectric.buildActivity(TableItemsActivity::class.java, shadowOf(task).nextStartedActivityForResult.intent).setup().get()
        val list = rows.findViewById<RecyclerView>(R.id.rvTableItems)
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        // The cell shows only the address, not the place's JSON.
        assertEquals("Piazza del Duomo, Milano", list.getChildAt(0).findViewById<EditText>(R.id.tvTableValue).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.btnComplete).performClick()
        // Completing the row saves the table; the poll reads the table screen's own field until
        // row status 1 is in it.
        assertTrue(idleUntil { rows.currentTaskCustomField.fleet_data?.contains("\"data\":\"1\"") == true })
        // The saved table still holds the place's latitude, so showing the cell did not replace
        // the place with its address text.
        assertTrue(rows.currentTaskCustomField.fleet_data.contains("45.4642"))
    }

    @Test
    fun dateTimeFieldsPresetTheStoredHourAndTakeOnlyTimesOnTheirSideOfNow() {
        val task = screen.open(0) {
            // The past field has a stored value of 2:30 in the afternoon; the future field starts
            // empty.
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Collected\",\"data_type\":\"Datetime-Past\"," +
                "\"data\":\"2020/01/15 02:30 PM\"},{\"label\":\"Due\",\"data_type\":\"Datetime-Future\"}]}")
        }
        val fields = task.findViewById<LinearLayout>(R.id.llCustomFields)
        // Opens the row's date picker, sets the date with a zero-based month, confirms, runs the
        // looper so the time picker opens, lets check read it, then sets the hour with minute 59
        // and confirms.
        fun pick(row: Int, date: LocalDate, hour: Int, check: (TimePickerDialog) -> Unit = {}) {
            AppTestSupport.idleFor(1000)
            fields.getChildAt(row).findViewById<View>(R.id.rootCustomFieldCalendar).performClick()
            val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
            datePicker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
            AppTestSupport.idle()
            val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
            check(timePicker)
            timePicker.updateTime(hour, 59)
            timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // The stored afternoon time is preset as such; tomorrow is not past, nor yesterday future.
        pick(0, LocalDate.now().plusDays(1), 0) { assertEquals(14, shadowOf(it).hourOfDay) }
        // Tomorrow at 00:59 lies after now, so the past field refuses it.
        assertTrue(AppTestSupport.snackbarShows(fields, task.getString(R.string.please_select_past_date_time)))
        AppTestSupport.snackbarTimesOut()
        // Yesterday at 23:59 lies before now, so the future field refuses it.
        pick(1, LocalDate.now().minusDays(1), 23)
        assertTrue(AppTestSupport.snackbarShows(fields, task.getString(R.string.please_select_future_date_time)))
        // Tomorrow at 00:59 is accepted and stored in 12-hour form, hour 0 reading as 12:59 AM.
        pick(1, LocalDate.now().plusDays(1), 0)
        assertTrue(idleUntil { field("Due").get("fleet_data")?.asString?.endsWith("12:59 AM") == true })
    }

    @Test
    fun valuesKeptOfflineCountAsFilled() {
        val task = screen.open(0) {
            // With app_caching set to 1 and no active network, the test expects both values to
            // count as filled.
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("app_caching", 1)
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Receiver_name\",\"data_type\":\"Text\"},{\"label\":\"Delivery_date\",\"data_type\":\"Date\"}]}")
        }
        // A null active network makes the phone look offline to code that asks
        // ConnectivityManager.
        shadowOf(task.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        enter(task.findViewById(R.id.llCustomFields), 0, "Anna Bianchi")
        task.findViewById<View>(R.id.rootCustomFieldCalendar).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 11, 24); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        AppTestSupport.idle()
        // Both the typed text and the picked date must have status SUCCESSFUL in the screen's own
        // task.
        assertEquals(listOf(ActionEvent.SUCCESSFUL, ActionEvent.SUCCESSFUL), task.currentTask!!.fields.custom_field.map { it.status })
    }

    @Test
    fun audioRecordedOfflineIsStoppedAndAFailedUploadEndsAsFailed() {
        val task = openAudioField()
        val button = task.findViewById<View>(R.id.recordBtn)
        // The clip is looked for in the audio directory, named by field label and task id.
        val clip = File(com.obvalin.utility.Utils.getDirectory(com.obvalin.appdata.Constants.FileType.AUDIO_FILE), "Voice_note_9001.mp3")
        val connectivity = task.getSystemService(ConnectivityManager::class.java)
        // The network at the start is kept so the second round can go back online.
        val network = connectivity.activeNetworkInfo
        for (online in listOf(false, true)) {
            shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)
            // Deleting first makes the length check see only this round's clip.
            clip.delete()
            record(button, 2000)
            // The microphone is let go: the stand-in writes the clip as it stops.
            assertTrue(clip.length() in 32000..33600)
            task.findViewById<View>(R.id.ivDeleteAudio).performClick()
            // Online, the file store is down: the upload fails.
            screen.backend.stop()
        }
        // The backend is stopped at the end of the offline round, so it is down for the online
        // recording, and that upload must end FAILED.
        assertTrue(idleUntil { task.currentTask!!.fields.custom_field[0].status == ActionEvent.FAILED })
    }

    @Test
    fun imageFieldCompressesAPickedPictureOffTheMainThread() {
        val task = screen.open(0) {
            screen.startedTask(it, "fields" to "{\"custom_field\":[{\"label\":\"Door_photo\",\"data_type\":\"Image\"}]}")
        }
        // The chooser opens here, and the image utilities are swapped before an item is chosen, so
        // the picture picked afterwards goes through the override.
        task.findViewById<LinearLayout>(R.id.llCustomFields).findViewById<View>(R.id.rlAddImages).performClick()
        var onMainThread: Boolean? = null
        // getCustomFieldImageView is called by reflection to reach the field's image view and give
        // it an ImageUtils whose compressImage records whether it ran on the main looper's thread.
        ReflectionHelpers.callInstanceMethod<CustomFieldImageView>(task, "getCustomFieldImageView").setImageUtils(object : ImageUtils(task) {
            override fun compressImage(): String? = super.compressImage().also { onMainThread = Looper.myLooper() == Looper.getMainLooper() }
        })
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        val picked = File(task.filesDir, "door.jpg")
        picked.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(idleUntil { files("Door_photo").contains("/files/") })
        // false shows compression ran on another thread; had compressImage never run, onMainThread
        // would stay null and the assertion would fail.
        assertEquals(false, onMainThread)
    }
}
