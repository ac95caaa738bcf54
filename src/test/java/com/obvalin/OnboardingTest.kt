/*
 * Robolectric tests of the steps that follow sign-in: bank onboarding, a pending background check,
 * and payout details. Each test starts the backend with the first agent's fleetInfo changed,
 * grants permissions, signs in through the launcher and builds the activity from the intent that
 * sign-in starts. Assertions read both the screen and the agent data kept by the backend. tearDown
 * stops the backend and resets AppTestSupport, so tests don't share state.
 */
package com.obvalin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obvalin.AppTestSupport.grantPermissions
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.AppTestSupport.sendLocation
import com.obvalin.AppTestSupport.snackbarShows
import com.obvalin.AppTestSupport.startBackend
import com.obvalin.activities.BackgroundCheckActivity
import com.obvalin.activities.PayTmDetailsActivity
import com.obvalin.activities.StripeActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.backend.StandInBackend
import com.obvalin.model.FleetInfo
import com.obvalin.model.PayoutDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * This stays null until a test signs in or borrows a backend, and tearDown stops only a
     * backend that was set.
     */
    private var backend: StandInBackend? = null

    @After
    fun tearDown() {
        backend?.stop()
        AppTestSupport.reset()
    }

    private fun agent() = backend!!.data.getAsJsonArray("agents")[0].asJsonObject

    /**
     * The changes made in signIn go to the first agent's fleetInfo.
     */
    private fun fleetInfo(data: JsonObject) = data.getAsJsonArray("agents")[0].asJsonObject.getAsJsonObject("fleetInfo")

    /**
     * Signs in with the fleet's settings changed, and returns the screen sign-in starts.
     */
    private fun signIn(change: (JsonObject) -> Unit): Intent {
        // The backend starts only once per test. A later call reuses it, and its change lambda is
        // not applied.
        if (backend == null) backend = startBackend { change(fleetInfo(it)) }
        grantPermissions()
        return AppTestSupport.signInOnLauncher()
    }

    /**
     * With both Stripe flags set, sign-in must lead to StripeActivity.
     */
    private fun stripeScreen(): StripeActivity {
        val next = signIn {
            it.addProperty("isStripeConnect", true)
            it.addProperty("isBankInfoRequired", true)
        }
        assertEquals(StripeActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(StripeActivity::class.java, next).setup().get()
    }

    /**
     * This waits for the activity's next started intent, checks that it targets the expected class
     * and returns it for building that screen.
     */
    private fun opened(activity: Activity, screen: Class<*>): Intent {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, next.component!!.className)
        return next
    }

    @Test
    fun bankOnboardingSendsFieldsAndDocumentThenGoesHome() {
        val stripe = stripeScreen()
        shadowOf(stripe.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        stripe.findViewById<EditText>(R.id.metAccountHolderName).setText("Marco Verdi")
        stripe.findViewById<EditText>(R.id.metRoutingNumber).setText("110000000")
        stripe.findViewById<EditText>(R.id.metAccountNumber).setText("000123456789")
        // Submitting without a document is refused with the required-fields notice.
        stripe.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(snackbarShows(stripe.findViewById(R.id.btnSubmit), "Please fill in the required fields."))

        val document = stripe.findViewById<LinearLayout>(R.id.llDocuments).getChildAt(0)
        document.findViewById<View>(R.id.rlAddDocument).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView).performItemClick(1)
        val picked = File(stripe.filesDir, "licence.jpg")
        picked.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Answering the chooser's activity with the JPEG's Uri shows the document row.
        shadowOf(stripe).receiveResult(shadowOf(stripe).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(View.VISIBLE, document.findViewById<View>(R.id.rlDocumentParent).visibility)
        idleFor(600)
        stripe.findViewById<View>(R.id.btnSubmit).performClick()

        val home = opened(stripe, HomeActivity::class.java)
        // Home receives the fleet's FleetInfo as an extra, with fleet id 501.
        assertEquals("501", home.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.fleet_id)
        val details = agent().getAsJsonObject("stripe_details")
        assertEquals("Marco Verdi", details.get("account_holder_name").asString)
        assertEquals("000123456789", details.get("account_number").asString)
        assertEquals("identity_document", details.get("document_type").asString)
        // The uploaded document must be non-empty, no additional document is sent, and the backend
        // clears isBankInfoRequired.
        assertTrue(backend!!.file(details.get("document").asString)!!.isNotEmpty())
        assertFalse(details.has("additional_document"))
        assertFalse(agent().getAsJsonObject("fleetInfo").get("isBankInfoRequired").asBoolean)
    }

    @Test
    fun skippedBankOnboardingGoesHomeNowAndAtNextSignIn() {
        val stripe = stripeScreen()
        stripe.findViewById<View>(R.id.btnSkip).performClick()
        opened(stripe, HomeActivity::class.java)
        assertNull(agent().get("stripe_details"))
        // After a reset, a fresh launcher goes straight to home once a location is sent, so the
        // skip was remembered.
        AppTestSupport.reset()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        sendLocation(45.46, 9.19)
        opened(launcher, HomeActivity::class.java)
    }

    @Test
    fun pendingBackgroundCheckHoldsUntilBackendClearsIt() {
        // Both background-check flags and one signup template entry make sign-in lead to
        // BackgroundCheckActivity.
        val next = signIn {
            it.addProperty("isCheckrEnable", true)
            it.addProperty("isCheckerAuthorizationPending", true)
            it.add("signup_template_data", JsonArray().apply { add(JsonObject().apply { addProperty("label", "Licence") }) })
        }
        assertEquals(BackgroundCheckActivity::class.java.name, next.component!!.className)
        val check = Robolectric.buildActivity(BackgroundCheckActivity::class.java, next).setup().get()
        val refresh = check.findViewById<View>(R.id.btnRefresh)
        // While the check is pending, refresh shows a notice and starts no screen.
        refresh.performClick()
        assertTrue(snackbarShows(refresh, "Your background check waits"))
        assertNull(shadowOf(check).nextStartedActivity)

        // Clearing the flag on the backend lets the next refresh open home.
        agent().getAsJsonObject("fleetInfo").addProperty("isCheckerAuthorizationPending", false)
        refresh.performClick()
        opened(check, HomeActivity::class.java)
    }

    @Test
    fun payoutDetailsAreSentAndReturnedToTheCaller() {
        // Sign-in runs through a TaskScreen, and its backend is kept here so tearDown stops it.
        val home = TaskScreen().let { screen -> screen.signIn().also { backend = screen.backend } }
        val saved = PayoutDetails().apply {
            transferMode = 1
            beneficiaryPhoneNo = "+919812345678"
            beneficiaryVPA = "marco@upi"
        }
        // The intent asks for payout mode 2 while the saved details carry mode 1, and the screen
        // shows the bank details fields.
        val intent = Intent(home, PayTmDetailsActivity::class.java).putExtra("payout_mode", 2).putExtra("payment_details_data", saved)
        val payout = Robolectric.buildActivity(PayTmDetailsActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, payout.findViewById<View>(R.id.vBankDetails).visibility)
        payout.findViewById<EditText>(R.id.metBankDetailsAccountNumber).setText("50100012345678")
        payout.findViewById<EditText>(R.id.metBankDetailsIfsc).setText("HDFC0001234")
        val save = payout.findViewById<View>(R.id.btnSavePaymentDetails)
        save.performClick()
        // Without a phone number, saving is refused.
        assertTrue(snackbarShows(save, "Please fill in the required fields."))
        payout.findViewById<EditText>(R.id.metBankDetailPhone).setText("+919812345678")
        idleFor(600)
        save.performClick()

        // On success, the result holds mode 2 and the new account number, and the VPA is cleared
        // to an empty string. The backend's kept details have no beneficiaryVPA at all.
        assertTrue(idleUntil { payout.isFinishing })
        val result = shadowOf(payout).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(payout).resultCode)
        assertTrue(result.getBooleanExtra("is_data_updated", false))
        val returned = result.getParcelableExtra<PayoutDetails>("payout_mode")!!
        assertEquals(2, returned.transferMode)
        assertEquals("50100012345678", returned.beneficiaryAccount)
        assertEquals("", returned.beneficiaryVPA)
        val kept = agent().getAsJsonObject("fleetInfo").getAsJsonObject("payout_details")
        assertEquals(2, kept.get("transferMode").asInt)
        assertEquals("HDFC0001234", kept.get("beneficiaryIFSC").asString)
        assertFalse(kept.has("beneficiaryVPA"))

        // Reopening the screen with the returned details fills in the saved account number.
        val again = Robolectric.buildActivity(PayTmDetailsActivity::class.java,
            Intent(home, PayTmDetailsActivity::class.java).putExtra("payout_mode", 2).putExtra("payment_details_data", returned)).setup().get()
        assertEquals("50100012345678", again.findViewById<EditText>(R.id.metBankDetailsAccountNumber).text.toString())
    }
}
