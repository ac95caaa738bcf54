/*
 * Robolectric tests for the launcher activity: the splash-to-sign-in hand-off, the sign-in form
 * and its request, forgot password, exiting with back, and permission requests. Most tests grant
 * permissions first and idle past the splash. launchToSignIn bundles these steps. The sign-in test
 * points manual mode at a local HTTP server so it can capture the request. AppTestSupport.reset
 * runs before and after each test, since these tests do not close a TaskScreen.
 */
package com.obvalin

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.obvalin.AppTestSupport.grantPermissions
import com.obvalin.AppTestSupport.idle
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.AppTestSupport.sendLocation
import com.obvalin.appdata.Config
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.obvalin.structure.BaseApplication
import com.obvalin.utility.Prefs
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * One second of idling is enough for the splash to give way to the sign-in form, as the first
     * test checks.
     */
    private fun launchToSignIn(): LauncherActivity {
        grantPermissions()
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idleFor(1000)
        return activity
    }

    @Test
    fun startShowsSplashThenSignInScreen() {
        grantPermissions()
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertNotNull(BaseApplication.get())
        // Right after setup, the splash shows and the login fragment is not yet added.
        assertTrue(SplashFragment.getInstance()!!.isVisible)
        assertFalse(LoginFragment.getInstance().isAdded)

        idleFor(1000)
        assertTrue(LoginFragment.getInstance().isVisible)
        assertEquals("Sign in", activity.findViewById<Button>(R.id.btnSignIn).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etEmail).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etPassword).visibility)
        assertEquals("Forgot password?", activity.findViewById<TextView>(R.id.tvForgotPassword).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvSignUp).visibility)

        activity.findViewById<View>(R.id.tvServerName).performClick()
        val modes = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // The server-name picker lists one entry per AppMode value.
        assertEquals(Config.AppMode.values().size, modes.adapter.count)
    }

    @Test
    fun aLauncherOpenedOverTheRunningAppClosesAndKeepsItsExtras() {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java, android.content.Intent().putExtra("job_id", "9001"))
        // Set before create, so onCreate already sees an activity that is not the task root. The
        // job_id extra must still reach the hippo bundle.
        shadowOf(controller.get()).setIsTaskRoot(false)
        controller.create()
        assertTrue(controller.get().isFinishing)
        assertEquals("9001", com.obvalin.appdata.Dependencies.getHippoBundle()!!.getString("job_id"))
    }

    @Test
    fun signInChecksFieldsThenLocksFormAndSendsLogin() {
        var request: String? = null
        // Port 0 lets the system pick a free port. The handler records the path and the request
        // body, then answers 500 with no body (length -1).
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            request = exchange.requestURI.path + "?" + exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
        server.start()
        try {
            val activity = launchToSignIn()
            Config.setAppMode(activity, "MANUAL")
            // Manual mode points the app at this server's address and port.
            Prefs.with(activity).save("obvalin_app_manual_mode", "http://127.0.0.1:${server.address.port}/")
            // The location is sent first so the request can carry latitude 45.46.
            sendLocation(45.46, 9.19)
            val btnSignIn = activity.findViewById<Button>(R.id.btnSignIn)

            btnSignIn.performClick()
            idle()
            assertTrue(AppTestSupport.snackbarShows(btnSignIn, "Please enter your email or username."))
            // Waits for the first snackbar to time out, so the password message checked next comes
            // from a new snackbar.
            AppTestSupport.snackbarTimesOut()
            activity.findViewById<EditText>(R.id.etEmail).setText("agent@fleet.example")
            btnSignIn.performClick()
            idle()
            assertTrue(AppTestSupport.snackbarShows(btnSignIn, "Please enter your password."))
            // Neither failed check sends a request.
            assertEquals(null, request)

            activity.findViewById<EditText>(R.id.etPassword).setText("secret")
            btnSignIn.performClick()
            // Checked right after the click, with no idling: the form is locked before the
            // response arrives.
            assertEquals("Signing in…", btnSignIn.text.toString())
            assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.tvForgotPassword).visibility)
            assertTrue(idleUntil { request != null })
            // The body is form-encoded, so it is decoded before fields such as the email's @ are
            // compared.
            val fields = URLDecoder.decode(request!!, "UTF-8")
            assertTrue(fields, fields.startsWith("/fleet/login?"))
            assertTrue(fields, fields.contains("email=agent@fleet.example") && fields.contains("password=secret"))
            assertTrue(fields, fields.contains("latitude=45.46") && fields.contains("version=v2"))
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            server.stop(0)
        }
    }

    @Test
    fun passwordToggleShowsAndHidesPassword() {
        val activity = launchToSignIn()
        val etPassword = activity.findViewById<EditText>(R.id.etPassword)
        // The first tap shows the password as plain text, and the second brings back the password
        // variation.
        etPassword.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT, etPassword.inputType)
        etPassword.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, etPassword.inputType)
    }

    @Test
    fun forgotPasswordOpensWithTypedEmailAndBackReturns() {
        val activity = launchToSignIn()
        activity.findViewById<EditText>(R.id.etEmail).setText("agent@fleet.example")
        // The typed email must be carried into the forgot-password form.
        activity.findViewById<View>(R.id.tvForgotPassword).performClick()
        idle()
        val forgotPassword = ForgotPasswordFragment.getInstance(null)!!
        assertTrue(forgotPassword.isVisible)
        assertEquals("agent@fleet.example", forgotPassword.requireView().findViewById<EditText>(R.id.etEmail).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llBack).visibility)

        // Waits half a second before going back, then checks that the login form returns and the
        // back control is hidden again.
        idleFor(500)
        activity.findViewById<View>(R.id.llBack).performClick()
        idle()
        assertFalse(forgotPassword.isAdded)
        assertTrue(LoginFragment.getInstance().isVisible)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llBack).visibility)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = launchToSignIn()
        // The clock of the test starts near zero; a phone's is well past the 2 s window.
        idleFor(2000)
        // The first back press only shows the exit snackbar. The second, with no idling in
        // between, falls within the window and finishes the activity.
        activity.onBackPressed()
        idle()
        assertTrue(AppTestSupport.snackbarShows(activity.findViewById(R.id.rlParent), "Tap back again to exit."))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionsAreAskedAndDenialForGoodOpensSettings() {
        // Permissions are not granted here, so the first request is for phone state.
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadow.lastRequestedPermission.requestedPermissions[0])

        val explanation = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        // Accepting the explanation dialog sends request code 1, which includes fine location.
        explanation.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadow.lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // Every permission is denied, which brings up the dialog that leads to settings.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val settingsDialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        settingsDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // Settings opens the app's own details page, addressed as package:com.obvalin.
        assertEquals("package:com.obvalin", started.dataString)
    }
}
