/*
 * These tests drive the verification screen, which an agent reaches on sign-in while the fleet's
 * sign-up template is unfinished, against the local backend that AppTestSupport starts. setUp
 * gives the first agent the data's sign-up settings with registration_status 3, and tearDown stops
 * the server and resets the shared app state. The helpers sign in through the launcher, open the
 * form, and pick files by answering the screen's pending activity request. The tests then read the
 * backend's fleetInfo JSON to check what was sent. The states follow the backend's calls:
 * submitting gives 4, a review gives 7, and acknowledging a 7 gives 1.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.VerificationActivity
import com.obvalin.fcm.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obvalin.backend.StandInBackend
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        // An agent who confirmed the phone and has the fleet's sign-up template still to fill.
        backend = AppTestSupport.startBackend {
            // The data's "signup" members are copied into the agent's fleetInfo with deepCopy, so
            // the fleet_data written on submit changes only this agent's template and not the
            // shared "signup" object.
            val fleetInfo = it.getAsJsonArray("agents")[0].asJsonObject.getAsJsonObject("fleetInfo")
            it.getAsJsonObject("signup").entrySet().forEach { (key, value) -> fleetInfo.add(key, value.deepCopy()) }
            // 3 is the state the backend's phone confirmation gives when the template is not
            // empty, so the launcher starts the verification screen.
            fleetInfo.addProperty("registration_status", 3)
        }
        AppTestSupport.grantPermissions()
    }

    @After
    fun tearDown() {
        backend.stop()
        AppTestSupport.reset()
    }

    /**
     * This reads the backend's live data on each call, so it sees what request handling changed
     * after sign-in.
     */
    private fun fleetInfo() = backend.data.getAsJsonArray("agents")[0].asJsonObject.getAsJsonObject("fleetInfo")

    private fun signIn(): VerificationActivity {
        val started = AppTestSupport.signInOnLauncher()
        // The launcher must route to the verification screen, and this fails early if sign-in
        // leads anywhere else.
        assertEquals(VerificationActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(VerificationActivity::class.java, started).setup().get()
    }

    private fun startFilling(verification: VerificationActivity): LinearLayout {
        assertEquals(View.VISIBLE, verification.findViewById<View>(R.id.layoutStartVerification).visibility)
        verification.findViewById<View>(R.id.btnStartVerification).performClick()
        assertTrue(idleUntil { verification.findViewById<View>(R.id.layoutEnterVerificationDetails).visibility == View.VISIBLE })
        return verification.findViewById(R.id.llCustomFields)
    }

    /**
     * For an image field, the tap opens a dialog and list position 1 starts the picker; for a
     * document field, the request starts directly. receiveResult then answers the newest request
     * with the file's URI.
     */
    private fun pick(verification: VerificationActivity, field: View, file: File, fromGallery: Boolean) {
        field.findViewById<View>(R.id.rlAddImages).performClick()
        // The wait lets the dialog or the started request be posted before it is read.
        idleFor(600)
        if (fromGallery) shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        shadowOf(verification).receiveResult(shadowOf(verification).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun theFilledTemplateIsSentAndSignInLeadsHomeOnceTheFleetAccepts() {
        val verification = signIn()
        // The sign-up data in setUp holds six template fields, and the form below builds one view
        // per field.
        assertEquals(6, verification.findViewById<RecyclerView>(R.id.rvVerificationList).adapter!!.itemCount)
        val fields = startFilling(verification)
        assertEquals(6, fields.childCount)
        fields.getChildAt(0).findViewById<EditText>(R.id.etCustomFieldValue).setText("MI 123 AB")
        (fields.getChildAt(1) as CheckBox).performClick()
        ((fields.getChildAt(2) as LinearLayout).getChildAt(2) as CheckBox).performClick()
        ((fields.getChildAt(3) as LinearLayout).getChildAt(1) as Spinner).setSelection(2)
        // The team spinner's position 1 is expected to give "South", which the check after upload
        // reads as selected_team.
        verification.findViewById<Spinner>(R.id.spnCustomFieldValues).setSelection(1)
        val photo = File(verification.filesDir, "me.jpg")
        // A real 64x64 JPEG is written, so the image field has something it can decode and upload.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        pick(verification, fields.getChildAt(4), photo, true)
        val licence = File(verification.filesDir, "licence.pdf").also { it.writeText("%PDF-1.4 licence") }
        // Two documents are added so that one can be deleted; only the licence is left to send.
        pick(verification, fields.getChildAt(5), File(verification.filesDir, "old.pdf").also { it.writeText("%PDF-1.4 old") }, false)
        pick(verification, fields.getChildAt(5), licence, false)
        val documents = fields.getChildAt(5).findViewById<RecyclerView>(R.id.rvImages)
        // Robolectric creates no rows until the list is measured and laid out, as rows() does in
        // TaskScreen. The loop waits until both uploads have hidden their progress.
        assertTrue(idleUntil { documents.measure(0, 0); documents.layout(0, 0, 480, 200)
            documents.childCount == 2 && (0..1).all { documents.getChildAt(it).findViewById<View>(R.id.rlProgress).visibility == View.GONE } })
        // Deletes the first row (old.pdf); the dialog's positive button confirms it.
        documents.getChildAt(0).findViewById<View>(R.id.llDeleteImage).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The other row, tapped before the list is laid out again, deletes no stale position.
        while (documents.adapter!!.itemCount == 2) shadowOf(Looper.getMainLooper()).runOneTask()
        documents.getChildAt(1).findViewById<View>(R.id.llDeleteImage).performClick()
        assertTrue(idleUntil { documents.adapter!!.itemCount == 1 })
        // The count is already 1 here. The wait lets any delete the stale tap queued reach the
        // list before upload, and the licence check below would then fail.
        idleFor(1000)

        verification.findViewById<View>(R.id.btnUploadDocuments).performClick()
        // The backend's submit sets state 4 because no is_editable is sent, and the screen then
        // shows the pending layout.
        assertTrue(idleUntil { verification.findViewById<View>(R.id.layoutVerificationPending).visibility == View.VISIBLE })
        assertEquals("Our team checks your details within two working days.", verification.findViewById<TextView>(R.id.tvMessage).text.toString())
        // These are the template fields' fleet_data in template order, with null where a field
        // holds none.
        val template = fleetInfo().getAsJsonArray("signup_template_data").map { it.asJsonObject.get("fleet_data")?.asString }
        assertEquals(listOf("MI 123 AB", "true"), template.subList(0, 2))
        // A checkbox group is sent as JSON, with each option's value and whether it is checked.
        assertTrue(template[2]!!.contains("{\"value\":\"Thermal bag\",\"check\":true}"))
        assertEquals("Scooter", template[3])
        // A file field holds a JSON array with one URL; stripping the brackets and quotes leaves
        // the URL that backend.file looks up by its /files/ part.
        assertTrue(backend.file(template[4]!!.removeSurrounding("[\"", "\"]"))!!.isNotEmpty())
        assertEquals("%PDF-1.4 licence", String(backend.file(template[5]!!.removeSurrounding("[\"", "\"]"))!!))
        assertEquals("South", fleetInfo().get("selected_team").asString)
        assertEquals(4, fleetInfo().get("registration_status").asInt)

        // 7 accepts the sign-up; the refresh makes the screen read the new state.
        backend.reviewSignup("agent@fleet.example", 7, "Welcome aboard")
        verification.findViewById<View>(R.id.btnRefresh).performClick()
        assertTrue(idleUntil { verification.findViewById<View>(R.id.layoutVerificationSuccessful).visibility == View.VISIBLE })
        verification.findViewById<View>(R.id.btnContinue).performClick()
        assertTrue(idleUntil { shadowOf(verification).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name })
        // Continuing calls the backend's acknowledgement, which turns 7 into 1 and answers with
        // the login data.
        assertEquals(1, fleetInfo().get("registration_status").asInt)
    }

    @Test
    fun theTemplateIsShownAgainWhenTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(VerificationActivity::class.java, AppTestSupport.signInOnLauncher()).setup()
        // The six template rows must come back after recreate.
        assertEquals(6, controller.recreate().get().findViewById<RecyclerView>(R.id.rvVerificationList).adapter!!.itemCount)
    }

    @Test
    fun anEmptyMandatoryFieldOrAnUnsupportedDocumentIsHeldBack() {
        val verification = signIn()
        val fields = startFilling(verification)
        // A file named .exe is refused: the dialog shows, and nothing is added to the field's
        // list.
        val program = File(verification.filesDir, "tool.exe").also { it.writeText("MZ") }
        pick(verification, fields.getChildAt(5), program, false)
        idleFor(600)
        assertEquals(verification.getString(R.string.unsupported_documented_added), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(0, fields.getChildAt(5).findViewById<RecyclerView>(R.id.rvImages).adapter!!.itemCount)

        verification.findViewById<View>(R.id.btnUploadDocuments).performClick()
        idleFor(600)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The message names every mandatory field that is still empty, here the plate and both
        // file fields.
        assertTrue(message, message.contains("- Vehicle plate") && message.contains("- Photo") && message.contains("- Driving licence"))
        assertEquals(3, fleetInfo().get("registration_status").asInt)
        assertEquals(View.VISIBLE, verification.findViewById<View>(R.id.layoutEnterVerificationDetails).visibility)
    }

    @Test
    fun reviewPushShowsTheNewStateOnTheOpenScreen() {
        AppTestSupport.startProcessLifecycle()
        // State 4 is set before sign-in, so the screen opens on the pending layout.
        fleetInfo().addProperty("registration_status", 4)
        val verification = signIn()
        assertEquals(View.VISIBLE, verification.findViewById<View>(R.id.layoutVerificationPending).visibility)
        // The backend already holds 7 when the push is delivered, so anything the screen fetches
        // agrees with the push.
        backend.reviewSignup("agent@fleet.example", 7, "Welcome aboard")
        val push = RemoteMessage.Builder("agent").addData("registration_status", "7").addData("admin_action_message", "Welcome aboard").build()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(push)
        assertTrue(idleUntil { verification.findViewById<View>(R.id.layoutVerificationSuccessful).visibility == View.VISIBLE })
    }
}
