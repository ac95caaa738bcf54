/*
 * Tests the launcher's sign-in paths against a backend started per test by
 * AppTestSupport.startBackend, whose data a lambda can change first. launch grants permissions,
 * builds LauncherActivity and lets a second pass. signIn adds a location fix, fills the form and
 * clicks sign in. launchWithToken saves an access token first, so the launcher signs in with it
 * and shows no form. Each test then waits for the next started activity, a dialog or a snackbar,
 * and checks the stored session, preferences or backend data. reset runs before and after each
 * test, and tearDown stops whichever backend the test started.
 */
package com.obvalin

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.grantPermissions
import com.obvalin.AppTestSupport.idle
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.AppTestSupport.sendLocation
import com.obvalin.AppTestSupport.snackbarShows
import com.obvalin.AppTestSupport.snackbarText
import com.obvalin.AppTestSupport.startBackend
import com.obvalin.appdata.Config
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.backend.StandInBackend
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.utility.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SignInTest {
    /**
     * Stays null in any test that starts no backend, so tearDown stops it only when set.
     */
    private var backend: StandInBackend? = null

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() {
        backend?.stop()
        AppTestSupport.reset()
    }

    private fun launch(): LauncherActivity {
        grantPermissions()
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Lets a second of queued work run before the form is used.
        idleFor(1000)
        return activity
    }

    private fun signIn(password: String = "delivery1", withLocation: Boolean = true): LauncherActivity {
        val activity = launch()
        if (withLocation) sendLocation(45.46, 9.19)
        // The email is typed in mixed case, and the successful test still expects the agent's
        // session and fleet from it.
        activity.findViewById<EditText>(R.id.etEmail).setText("Agent@Fleet.example")
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnSignIn).performClick()
        return activity
    }

    private fun launchWithToken(token: String): LauncherActivity {
        // Saving the token before the activity is built is what sends the launcher down the
        // stored-token path.
        Dependencies.saveAccessToken(ApplicationProvider.getApplicationContext(), token)
        grantPermissions()
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        sendLocation(45.46, 9.19)
        return activity
    }

    private fun nextScreen(activity: LauncherActivity): Intent? {
        // peek does not consume the intent, so the wait can poll it. If nothing starts before
        // idleUntil gives up, the result is null.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Reads the port from the app's configured server URL, so a stopped backend can be restarted
     * where the app still points.
     */
    private fun serverPort() = java.net.URI(Config.getServerUrl(ApplicationProvider.getApplicationContext())).port

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun assertOpensHome(activity: LauncherActivity) {
        val home = nextScreen(activity)!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Fleet 501 is the agent's fleet in the default backend data and in the login data saved
        // below.
        assertEquals("501", home.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.fleet_id)
    }

    @Test
    fun signInStoresSessionAndOpensNextScreenWithExtras() {
        backend = startBackend()
        val activity = signIn()
        val home = nextScreen(activity)!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("501", home.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.fleet_id)
        // The first home open gets button_type 0 and is_first_time_home_open true, and the
        // launcher finishes itself.
        assertEquals(0, home.getIntExtra("button_type", -1))
        assertTrue(home.getBooleanExtra("is_first_time_home_open", false))
        assertTrue(activity.isFinishing)

        assertEquals("token-of-agent", Dependencies.getAccessToken(activity))
        assertEquals("token-of-agent", Dependencies.getLoginData(activity).fleetInfo[0].access_token)
        // A successful sign-in leaves Restring returning a replacement text for R.string.sign_in.
        assertEquals("Accedi", Restring.getString(activity, R.string.sign_in))
        // The action_type preference holds the fleet's action rules; its mapActionType keys are
        // the action types as strings.
        val rules = Prefs.with(activity).getObject("action_type", JsonObject::class.java)
        assertEquals(setOf("1", "2"), rules.getAsJsonObject("mapActionType").keySet())
    }

    @Test
    fun wrongPasswordShowsBackendMessageAndUnlocksForm() {
        backend = startBackend()
        val activity = signIn(password = "wrong")
        val btnSignIn = activity.findViewById<Button>(R.id.btnSignIn)
        // The button text going back to "Sign in" marks the request as finished and the form
        // usable again.
        assertTrue(idleUntil { btnSignIn.text.toString() == "Sign in" })
        assertTrue(snackbarShows(btnSignIn, "The email or password is incorrect."))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvForgotPassword).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storedTokenSignsInWithoutForm() {
        backend = startBackend()
        val activity = launchWithToken("token-of-agent")
        assertOpensHome(activity)
        assertFalse(LoginFragment.getInstance().isAdded)
    }

    @Test
    fun unknownStoredTokenReturnsToSignIn() {
        backend = startBackend()
        val activity = launchWithToken("revoked-token")
        assertTrue(idleUntil { LoginFragment.getInstance().isVisible })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unpaidPlanWithStoredDataOffersRetryOrLogout() {
        // This data file's first agent is given the token launchWithToken saves, so the stored
        // token is recognised.
        backend = startBackend("stubs/backend/data.json") { data ->
            data.getAsJsonArray("agents")[0].asJsonObject.addProperty("access_token", "token-of-agent")
        }
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Saves minimal login data, with only fleet_id 501, before launch. With it, an unpaid plan
        // gives the Retry/logout dialog; without it, the next test gets a snackbar.
        Dependencies.saveLoginData(context, com.google.gson.Gson().fromJson("{\"fleetInfo\":[{\"fleet_id\":\"501\"}]}", LoginData::class.java))
        val activity = launchWithToken("token-of-agent")
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val dialog = latestDialog()
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val launcher = nextScreen(activity)!!
        assertEquals(LauncherActivity::class.java.name, launcher.component!!.className)
        assertTrue(launcher.getBooleanExtra("manual_logout", false))
        // Logging out leaves an empty stored token and removes access_token from the agent in the
        // backend's data.
        assertEquals("", Dependencies.getAccessToken(activity))
        assertFalse(backend!!.data.getAsJsonArray("agents")[0].asJsonObject.has("access_token"))
    }

    @Test
    fun unpaidPlanWithoutStoredDataShowsFailure() {
        backend = startBackend("stubs/backend/data.json")
        val activity = signIn()
        val btnSignIn = activity.findViewById<Button>(R.id.btnSignIn)
        assertTrue(idleUntil { btnSignIn.text.toString() == "Sign in" })
        assertTrue(snackbarShows(btnSignIn, "The billing plan of your fleet has expired"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unreachableBackendOffersRetryDialogThenSignsIn() {
        // Started and at once stopped, so the app's URL points at a port with nothing listening.
        // It is restarted on that same port before the retry.
        backend = startBackend().also { it.stop() }
        val activity = signIn()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        assertEquals("Sign in", activity.findViewById<Button>(R.id.btnSignIn).text.toString())
        backend!!.start(serverPort())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertOpensHome(activity)
    }

    @Test
    fun unreachableBackendShowsRetryButtonOnSplash() {
        backend = startBackend().also { it.stop() }
        val activity = launchWithToken("token-of-agent")
        val btnRefresh = activity.findViewById<Button>(R.id.btnRefresh)
        assertTrue(idleUntil { btnRefresh.visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgNoInternet).visibility)
        backend!!.start(serverPort())
        btnRefresh.performClick()
        assertOpensHome(activity)
    }

    @Test
    fun forcedUpdateOffersOnlyUpdate() {
        backend = startBackend { it.add("popup", JsonParser.parseString("{\"title\":\"New version\",\"text\":\"Please update\",\"app_url\":\"https://apps.example/agent\",\"is_force\":\"1\"}")) }
        val activity = signIn()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val dialog = latestDialog()
        // A forced update hides the negative button. The positive one opens app_url with
        // ACTION_VIEW, and no other activity starts after it.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://apps.example/agent", opened.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun optionalUpdateCanBeSkipped() {
        backend = startBackend { it.add("popup", JsonParser.parseString("{\"title\":\"New version\",\"text\":\"Please update\",\"app_url\":\"https://apps.example/agent\",\"is_force\":\"0\"}")) }
        val activity = signIn()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        // With is_force "0", the negative button skips the update and sign-in continues to home.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertOpensHome(activity)
    }

    @Test
    fun termsMustBeAgreedBeforeSignInGoesOn() {
        backend = startBackend {
            val fleetInfo = it.getAsJsonArray("agents")[0].asJsonObject.getAsJsonObject("fleetInfo")
            fleetInfo.addProperty("isTNCEnabled", true)
            // Terms enabled but not yet agreed (0) stop sign-in at a dialog. Agreeing stores 1 in
            // the backend, and then home opens.
            fleetInfo.addProperty("termsAndCondition", 0)
            fleetInfo.addProperty("tnc_url", "https://fleet.example/terms")
        }
        val activity = signIn()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        assertNull(shadowOf(activity).nextStartedActivity)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertOpensHome(activity)
        assertEquals(1, backend!!.data.getAsJsonArray("agents")[0].asJsonObject.getAsJsonObject("fleetInfo").get("termsAndCondition").asInt)
    }

    @Test
    fun signInWaitsForLocationThenGoesOn() {
        backend = startBackend()
        // No fix is sent yet, so sign-in waits with a snackbar and goes on once a location
        // arrives.
        val activity = signIn(withLocation = false)
        idle()
        assertTrue(snackbarShows(activity.findViewById(R.id.rlParent), "Waiting for your location…"))
        sendLocation(45.46, 9.19)
        assertOpensHome(activity)
    }

    @Test
    fun forgotPasswordSendsEmailAndShowsAnswer() {
        backend = startBackend()
        val activity = launch()
        activity.findViewById<EditText>(R.id.etEmail).setText("agent@fleet.example")
        activity.findViewById<View>(R.id.tvForgotPassword).performClick()
        idle()
        // Read after idle() so the fragment transaction from the click has run and the fragment
        // has a view.
        val view = ForgotPasswordFragment.getInstance(null)!!.requireView()
        view.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(idleUntil { snackbarText(view)?.startsWith("Password reset instructions") == true })
        // Lets the first snackbar time out, so snackbarText afterwards returns only the next
        // message.
        AppTestSupport.snackbarTimesOut()

        view.findViewById<EditText>(R.id.etEmail).setText("nobody@fleet.example")
        view.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(idleUntil { snackbarText(view) == "No agent is registered with this email." })
    }
}
