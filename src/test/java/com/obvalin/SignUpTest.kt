/*
 * Tests sign-up and OTP verification against a backend started before each test, with permissions
 * granted and shared state reset around it. signUp reaches the sign-up screen through the launcher
 * link, picks Italy as the country code, fills every field and submits. agent looks an account up
 * by email in the backend's live data, so tests check what was actually stored. The OTP test reads
 * codes straight from that data and shows that only the newest code leads on to
 * VerificationActivity.
 */
package com.obvalin

import android.view.View
import android.widget.EditText
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.SignUpActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.backend.StandInBackend
import com.obvalin.model.FleetInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        AppTestSupport.reset()
        backend = AppTestSupport.startBackend()
        AppTestSupport.grantPermissions()
    }

    @After
    fun tearDown() {
        backend.stop()
        AppTestSupport.reset()
    }

    /**
     * Returns null when no agent has that email; the backend's data is read fresh on each call.
     */
    private fun agent(email: String) = backend.data.getAsJsonArray("agents").map { it.asJsonObject }.firstOrNull { it.get("email").asString == email }

    /**
     * The sign-in screen's "Sign up" link, then the form filled and sent.
     */
    private fun signUp(email: String): SignUpActivity {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idleFor(1000)
        launcher.findViewById<View>(R.id.tvSignUp).performClick()
        assertEquals(SignUpActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // Built without the launcher's intent; only the class name of the started activity is
        // checked.
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        signUp.findViewById<View>(R.id.rlCountryCode).performClick()
        idleFor(600)
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Searches the adapter for the first entry starting with "Italy", so the position does not
        // depend on list order.
        val italy = (0 until picker.listView.adapter.count).first { picker.listView.adapter.getItem(it).toString().startsWith("Italy") }
        shadowOf(picker.listView).performItemClick(italy)
        for ((id, text) in listOf(R.id.metFirstName to "Ada", R.id.metLastName to "Lovelace", R.id.metUserName to "ada.l",
                R.id.metEmail to email, R.id.metPhone to "3331234567", R.id.metPassword to "secret1", R.id.metConfirmPassword to "secret1"))
            signUp.findViewById<EditText>(id).setText(text)
        signUp.findViewById<View>(R.id.btnSignUp).performClick()
        return signUp
    }

    @Test
    fun signUpMakesTheAccountAndOpensTheOtpScreen() {
        val signUp = signUp("ada@fleet.example")
        assertTrue(idleUntil { shadowOf(signUp).peekNextStartedActivity() != null })
        assertEquals(OTPActivity::class.java.name, shadowOf(signUp).nextStartedActivity.component!!.className)
        // The stored phone is the typed number with the chosen country's prefix in front: "+39" +
        // "3331234567".
        assertEquals("+393331234567", agent("ada@fleet.example")!!.get("phone").asString)
    }

    @Test
    fun aTakenEmailOrAnEmptyFieldIsRefused() {
        val signUp = signUp("agent@fleet.example")
        // This email already belongs to an agent in the backend data, so the account is refused
        // with a snackbar.
        assertTrue(AppTestSupport.snackbarShows(signUp.findViewById(R.id.btnSignUp), "An agent with this email is already registered."))
        signUp.findViewById<EditText>(R.id.metEmail).setText("new@fleet.example")
        signUp.findViewById<EditText>(R.id.metFirstName).setText("")
        idleFor(600)
        signUp.findViewById<View>(R.id.btnSignUp).performClick()
        idleFor(1000)
        // The empty first name is flagged with R.string.required, and no account is created for
        // the new email.
        assertEquals(signUp.getString(R.string.required), signUp.findViewById<EditText>(R.id.metFirstName).error.toString())
        assertNull(agent("new@fleet.example"))
    }

    @Test
    fun otpGoesOnWithTheRightCodeOnlyAndCanBeSentAgain() {
        val signUp = signUp("ada@fleet.example")
        assertTrue(idleUntil { shadowOf(signUp).peekNextStartedActivity() != null })
        val otp = Robolectric.buildActivity(OTPActivity::class.java, shadowOf(signUp).nextStartedActivity).setup().get()
        // Read before the resend, because the resend must replace the stored code.
        val firstCode = agent("ada@fleet.example")!!.get("otp").asString
        otp.findViewById<View>(R.id.tvResendOtp).performClick()
        assertTrue(AppTestSupport.snackbarShows(otp.findViewById(R.id.etOtp), "A new code has been sent to +393331234567."))
        AppTestSupport.snackbarTimesOut()
        val code = agent("ada@fleet.example")!!.get("otp").asString
        assertNotEquals(firstCode, code)

        // The replaced code is refused with a snackbar; only the newest one continues.
        otp.findViewById<EditText>(R.id.etOtp).setText(firstCode)
        idleFor(600)
        otp.findViewById<View>(R.id.btnVerifyOtp).performClick()
        assertTrue(AppTestSupport.snackbarShows(otp.findViewById(R.id.etOtp), "The code is not correct."))
        otp.findViewById<EditText>(R.id.etOtp).setText(code)
        idleFor(600)
        otp.findViewById<View>(R.id.btnVerifyOtp).performClick()
        assertTrue(idleUntil { shadowOf(otp).peekNextStartedActivity() != null })
        val next = shadowOf(otp).nextStartedActivity
        assertEquals(VerificationActivity::class.java.name, next.component!!.className)
        // The verification screen receives a FleetInfo whose registration_status is 3.
        assertEquals(3, next.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.registration_status)
    }
}
