/*
 * Checks the proof added to a started task: notes, barcodes, images, a signature and a delivery
 * barcode check. Each is followed from its row or button on the task screen to the upload and the
 * task_history entries the backend records for task 9001. Because uploads are asynchronous, most
 * assertions wait with idleUntil for history() to show the expected entry types. Camera, gallery,
 * scanner and caption screens are answered by hand with receiveResult. One test stops the backend
 * and the network and reads what is kept in Realm.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.JsonObject
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.EditImageActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.database.RealmOperations
import com.obvalin.model.offlinedatabase.RealmCustomFields
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TaskProofTest {
    private val screen = TaskScreen()

    @After
    fun tearDown() = screen.close()

    /**
     * Returns an empty list when the task has no history array, so size checks work before
     * anything is saved.
     */
    private fun history(): List<JsonObject> = screen.task("9001").getAsJsonArray("task_history")?.map { it.asJsonObject } ?: emptyList()

    private fun rowText(list: LinearLayout, index: Int) = list.getChildAt(index).findViewById<EditText>(R.id.etCustomFieldValue)

    /**
     * Types the text into the row and saves it; done once the backend has answered.
     */
    private fun save(list: LinearLayout, index: Int, text: String) {
        val row = list.getChildAt(index)
        row.findViewById<EditText>(R.id.etCustomFieldValue).setText(text)
        row.findViewById<View>(R.id.tvSave).performClick()
        // The caller checks history itself; this wait only covers the row's field turning
        // disabled.
        assertTrue(idleUntil { !row.findViewById<EditText>(R.id.etCustomFieldValue).isEnabled })
    }

    @Test
    fun notesAreAddedEditedAndDeletedAndStayOnTheTask() {
        var task = screen.open(0) { screen.startedTask(it) }
        val notes = task.findViewById<LinearLayout>(R.id.llNotes)
        task.findViewById<View>(R.id.rlAddNotes).performClick()
        // Saving the new note while it is empty must show the please-enter message and add no
        // history.
        notes.getChildAt(0).findViewById<View>(R.id.tvSave).performClick()
        AppTestSupport.idle()
        assertTrue(AppTestSupport.snackbarShows(notes, task.getString(R.string.please_enter_note_value)))
        assertTrue(history().isEmpty())

        save(notes, 0, "Gate code 12")
        assertTrue(idleUntil { history().size == 1 })
        // New note rows go in at index 0, so the second note is saved there and the first moves to
        // index 1. That first note is later edited to Gate code 34, the newer note at index 0 is
        // deleted, and only Gate code 34 remains after reopening.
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
        // The scanner's SCAN_RESULT extra fills the new row at index 0 and must add a second
        // barcode_added entry.
        barcodes.getChildAt(0).findViewById<View>(R.id.tvScan).performClick()
        val scan = Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13")
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, scan)
        assertTrue(idleUntil { history().count { it.get("type").asString == "barcode_added" } == 2 })
        assertEquals("4006381333931", rowText(barcodes, 0).text.toString())
    }

    /**
     * Answers the picture request the task screen made, as the camera or the gallery app does.
     */
    private fun answerPicture(task: TaskDetailsActivity, choice: Int): Intent? {
        // Choice 0 is taken as the camera: the picture is written under cacheDir/images with the
        // last segment of the request's EXTRA_OUTPUT uri, and the result intent is null. Any other
        // choice is taken as the gallery: the picture is written to filesDir/picked.jpg and
        // returned as the result's data uri.
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(chooser.listView).performItemClick(choice)
        AppTestSupport.idle()
        val request = shadowOf(task).nextStartedActivityForResult
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.RED)
        val result = if (choice == 0) {
            val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            val taken = File(File(task.cacheDir, "images"), output.lastPathSegment!!)
            taken.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            null
        } else {
            val picked = File(task.filesDir, "picked.jpg")
            picked.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            Intent().setData(Uri.fromFile(picked))
        }
        shadowOf(task).receiveResult(request.intent, Activity.RESULT_OK, result)
        return result
    }

    private fun images(): List<JsonObject> = history().filter { it.get("type").asString == "image_added" }

    @Test
    fun imagesFromCameraAndGalleryAreUploadedShownAndDeleted() {
        val task = screen.open(0) {
            screen.startedTask(it, "app_optional_fields" to "[{\"label\":\"images\",\"value\":1},{\"label\":\"images_caption\",\"value\":1}]")
        }
        val strip = task.findViewById<RecyclerView>(R.id.rvImages)
        task.findViewById<View>(R.id.rlAddImages).performClick()
        answerPicture(task, 0)
        assertTrue(idleUntil { images().size == 1 })
        val uploaded = screen.backend.file(images()[0].get("description").asString)!!
        // The uploaded bytes must decode as an image no wider than 1280 pixels.
        assertTrue(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size).width in 1..1280)

        task.findViewById<View>(R.id.rlAddImages).performClick()
        answerPicture(task, 1)
        // With captions on, the gallery picture first opens EditImageActivity. Its result carries
        // the caption, which must be stored as the entry's extra_fields.
        assertTrue(idleUntil { shadowOf(task).peekNextStartedActivityForResult().intent.component?.className == EditImageActivity::class.java.name })
        val captionRequest = shadowOf(task).nextStartedActivityForResult
        val captions = Robolectric.buildActivity(EditImageActivity::class.java, captionRequest.intent).setup().get()
        captions.findViewById<EditText>(R.id.etCaptions).setText("Parcel at the door")
        captions.findViewById<View>(R.id.fabSend).performClick()
        shadowOf(task).receiveResult(captionRequest.intent, Activity.RESULT_OK, shadowOf(captions).resultIntent)
        assertTrue(idleUntil { images().size == 2 })
        assertEquals("Parcel at the door", images()[1].get("extra_fields").asString)

        // The strip is measured and laid out at 480 by 200 by hand, so that its two child rows
        // exist.
        assertTrue(idleUntil { strip.measure(0, 0); strip.layout(0, 0, 480, 200); strip.childCount == 2 })
        strip.getChildAt(0).findViewById<View>(R.id.imgSnapshot).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<ViewPager>(R.id.vpImages).adapter!!.count == 2)
        // Delete is tapped only once both items are idle and have ids.
        assertTrue(idleUntil { task.addImageItems.all { it.event.isIdle && it.id.isNotEmpty() } })
        strip.getChildAt(0).findViewById<View>(R.id.llDeleteImage).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The other image's row, tapped before the strip is laid out again, opens no stale position.
        while (task.addImageItems.size == 2) shadowOf(Looper.getMainLooper()).runOneTask()
        // The looper ran one task at a time until the item list shrank to one, so the strip still
        // shows the old row at index 1. Tapping it must open no image pager.
        strip.getChildAt(1).findViewById<View>(R.id.imgSnapshot).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.vpImages) == null)
        assertTrue(idleUntil { images().size == 1 })

        // Of two uploads under way the first fails; the second still lands on its own item.
        task.sendImageToServer(File(task.filesDir, "gone.jpg").path, "")
        // Nothing writes gone.jpg, so its upload fails, while picked.jpg is the gallery file
        // written earlier. Afterwards exactly two image entries and two idle items with ids must
        // remain.
        task.sendImageToServer(File(task.filesDir, "picked.jpg").path, "")
        assertTrue(idleUntil { images().size == 2 && task.addImageItems.size == 2 && task.addImageItems.all { it.event.isIdle && it.id.isNotEmpty() } })
    }

    /**
     * Draws one stroke of a down, ten moves 16 ms apart and an up, with y = x / 2 + 20 on the
     * moves. From 20 to 200, x advances 18 per step. The stroke is then uploaded.
     */
    private fun sign(task: TaskDetailsActivity, from: Float, to: Float) {
        val pad = task.findViewById<SignaturePad>(R.id.spSignaturePad)
        // Touches sent before the pad has a size would draw nothing, so the test waits for it to
        // be shown and laid out.
        assertTrue(idleUntil { pad.isShown && pad.width > 0 })
        val time = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, from, 0))
        for (step in 1..10) {
            val at = from + (to - from) * step / 10
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16L, MotionEvent.ACTION_MOVE, at, at / 2 + 20, 0))
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, to, to / 2 + 20, 0))
        task.findViewById<View>(R.id.rlUploadSignature).performClick()
    }

    @Test
    fun signatureIsUploadedShownAndReplacedInPlace() {
        val task = screen.open(0) { screen.startedTask(it, "app_optional_fields" to "[{\"label\":\"signature\",\"value\":1}]") }
        task.findViewById<View>(R.id.rlAddSignature).performClick()
        sign(task, 20f, 200f)
        assertTrue(idleUntil { history().any { it.get("type").asString == "signature_image_added" } })
        // Exactly one signature entry must exist, and its file must decode as a bitmap.
        val added = history().single { it.get("type").asString == "signature_image_added" }
        val uploaded = screen.backend.file(added.get("description").asString)!!
        assertTrue(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size) != null)
        assertTrue(idleUntil { task.findViewById<View>(R.id.rlSignatureImage).isShown && !task.findViewById<View>(R.id.rlSignatureProgress).isShown })

        // Tapping the shown signature lets it be redrawn. The new upload must update the same
        // entry, keeping its id, so history holds a single signature_image_updated entry.
        task.findViewById<View>(R.id.rlSignatureImage).performClick()
        sign(task, 40f, 160f)
        assertTrue(idleUntil { history().single().get("type").asString == "signature_image_updated" })
        assertEquals(added.get("id").asString, history().single().get("id").asString)
    }

    @Test
    fun signatureKeptOfflineLeavesThePhotoKeptBeforeIt() {
        val task = screen.open(0) {
            // With caching on, the backend stopped and no active network, both the photo and the
            // signature must be kept in Realm. They are compared sorted, so the order they were
            // stored in does not matter.
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("app_caching", 1)
            screen.startedTask(it, "app_optional_fields" to "[{\"label\":\"images\",\"value\":1},{\"label\":\"signature\",\"value\":1}]")
        }
        screen.backend.stop()
        shadowOf(task.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        task.findViewById<View>(R.id.rlAddImages).performClick()
        answerPicture(task, 1)
        task.findViewById<View>(R.id.rlAddSignature).performClick()
        sign(task, 20f, 200f)
        AppTestSupport.idle()
        val kept = RealmOperations.getRealmInstance(task).where(RealmCustomFields::class.java).findAll().map { it.type }
        assertEquals(listOf("image_added", "signature_image_added"), kept.sorted())
    }

    @Test
    fun deliveryBarcodeCheckAcceptsOnlyTheTaskBarcode() {
        val task = screen.open(0) {
            // With automatic barcodes on and the task's barcode ABC123, scanning XYZ999 must leave
            // it unverified and show the invalid-barcode snackbar, while ABC123 must verify it.
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("automatic_barcode", true)
            screen.startedTask(it, "barcode" to "\"ABC123\"")
        }
        for ((scanned, verified) in listOf("XYZ999" to false, "ABC123" to true)) {
            task.findViewById<View>(R.id.scanBarCodeIVAtDelivery).performClick()
            val scan = Intent().putExtra("SCAN_RESULT", scanned).putExtra("SCAN_RESULT_FORMAT", "CODE_128")
            shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, scan)
            AppTestSupport.idle()
            assertEquals(verified, task.currentTask!!.isBarcodeVerified)
            if (!verified) assertTrue(AppTestSupport.snackbarShows(task.findViewById(R.id.tvAddress), task.getString(R.string.invalid_barcode)))
        }
    }
}
