/*
 * Drives the profile flow end to end under Robolectric. It signs in through TaskScreen with the
 * agent's backend data changed first, opens the profile from the home popup menu and checks the
 * name, email and phone shown. It then answers the picture request with a real JPEG, waits for the
 * upload and checks both the backend record and the stored file. Next it opens the signup template
 * in edit mode, saves a changed field and reads the result back from the backend. Last, it checks
 * the extras the payout screen receives.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.PayTmDetailsActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.PayoutDetails
import com.obvalin.model.UniversalPojo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Holds the signed-in session and the backend data that the test reads through screen.agent()
     * after each action; tearDown closes it.
     */
    private val screen = TaskScreen()

    @After
    fun tearDown() {
        screen.close()
    }

    @Test
    fun profileShowsTheAgentUploadsThePictureSavesATemplateEditAndOpensPayoutDetails() {
        // The lambda gets the backend data before sign-in. screen.agent(it) is the agent object
        // inside it, so the profile, template and payout values already exist when the app loads
        // the agent.
        val home = screen.signIn {
            val agent = screen.agent(it)
            agent.addProperty("name", "Marco Bianchi")
            agent.addProperty("phone", "+393331234567")
            val fleetInfo = agent.getAsJsonObject("fleetInfo")
            fleetInfo.addProperty("signup_template_name", "Riders")
            // A one-element array of custom fields; its fleet_data is what the template screen
            // shows disabled and what the edit later replaces.
            fleetInfo.add("signup_template_data", JsonParser.parseString(
                "[{\"label\":\"Vehicle_plate\",\"display_name\":\"Vehicle plate\",\"data_type\":\"Text\",\"fleet_data\":\"MI 123 AB\"}]"))
            // transferMode 2 is expected to come back unchanged as the payout_mode int extra, and
            // beneficiaryAccount as the parcelable's field.
            fleetInfo.add("payout_details", JsonParser.parseString("{\"transferMode\":2,\"beneficiaryAccount\":\"50100012345678\"}"))
        }
        home.findViewById<View>(R.id.ivMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The item listener is called directly with the profile item, because a click on the popup
        // item itself is not sent to it here.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menuProfile))
        val started = shadowOf(home).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, started.component!!.className)
        // Building from the captured intent gives ProfileActivity the same extras that home put in
        // it.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, started).setup().get()
        assertEquals("Marco Bianchi", profile.findViewById<TextView>(R.id.tvName).text.toString())
        // The email is not set in the lambda, so this value comes from the agent's existing
        // backend data.
        assertEquals("agent@fleet.example", profile.findViewById<TextView>(R.id.tvEmail).text.toString())
        assertEquals("+393331234567", profile.findViewById<TextView>(R.id.tvPhone).text.toString())

        profile.findViewById<View>(R.id.rlProfileImage).performClick()
        // Chooses item 1 of the picture-source dialog; the request it starts is answered a few
        // lines below.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        val picked = File(profile.filesDir, "me.jpg")
        // Writes real 64×64 JPEG bytes, so the app has a decodable image to upload and show.
        picked.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Completes the pending startActivityForResult with RESULT_OK and a file Uri, the same
        // path a picker's answer would take.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // isProfileUpdating stays true until the upload finishes, so the backend is read only
        // after this wait.
        assertTrue(idleUntil { !profile.isProfileUpdating })
        // The backend names the stored picture in fleet_image. The activity's fleetInfo must hold
        // the same name, and the stored file under it must not be empty.
        val image = screen.agent().getAsJsonObject("fleetInfo").get("fleet_image").asString
        assertEquals(image, profile.fleetInfo!!.fleet_image)
        assertTrue(screen.backend.file(image)!!.isNotEmpty())
        assertTrue(idleUntil { profile.findViewById<android.widget.ImageView>(R.id.ivProfile).drawable is android.graphics.drawable.BitmapDrawable })

        idleFor(600)
        profile.findViewById<View>(R.id.tvSignupTemplate).performClick()
        val template = shadowOf(profile).nextStartedActivity
        assertEquals(VerificationActivity::class.java.name, template.component!!.className)
        // A true boolean extra keyed by ProfileActivity's class name marks that the template was
        // opened from the profile.
        assertTrue(template.getBooleanExtra(ProfileActivity::class.java.name, false))
        assertTrue(template.getBooleanExtra("is_editable", false))
        assertEquals("Riders", template.getStringExtra("com.obvalin.model.SignupTemplateData"))
        assertEquals("MI 123 AB", template.getParcelableArrayListExtra<CustomField>(UniversalPojo::class.java.name)!![0].fleet_data)
        assertEquals(image, template.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.fleet_image)
        val templateScreen = Robolectric.buildActivity(VerificationActivity::class.java, template).setup().get()
        val fields = templateScreen.findViewById<LinearLayout>(R.id.llCustomFields)
        // The field arrives disabled. The test clicks the upload button once before typing and
        // again to send the new value.
        assertFalse(fields.getChildAt(0).findViewById<EditText>(R.id.etCustomFieldValue).isEnabled)
        templateScreen.findViewById<View>(R.id.btnUploadDocuments).performClick()
        fields.getChildAt(0).findViewById<EditText>(R.id.etCustomFieldValue).setText("MI 456 CD")
        idleFor(600)
        templateScreen.findViewById<View>(R.id.btnUploadDocuments).performClick()
        // A lambda, so each idleUntil poll reads the first template field from the backend again.
        val saved = { screen.agent().getAsJsonObject("fleetInfo").getAsJsonArray("signup_template_data")[0].asJsonObject.get("fleet_data").asString }
        assertTrue(idleUntil { saved() == "MI 456 CD" })
        // After the template save, the backend holds registration_status 1 for the agent.
        assertEquals(1, screen.agent().getAsJsonObject("fleetInfo").get("registration_status").asInt)

        idleFor(600)
        profile.findViewById<View>(R.id.tvPayoutBank).performClick()
        val payout = shadowOf(profile).nextStartedActivity
        assertEquals(PayTmDetailsActivity::class.java.name, payout.component!!.className)
        assertEquals(2, payout.getIntExtra("payout_mode", 0))
        assertEquals("50100012345678", payout.getParcelableExtra<PayoutDetails>("payment_details_data")!!.beneficiaryAccount)
    }
}
