package com.obvalin

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config
import com.obvalin.backend.StandInBackend
import com.obvalin.metering.DatabaseMM
import com.obvalin.structure.BaseApplication
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.squareup.picasso.Picasso
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDate
import java.time.Duration

/**
 * Shared test steps: the process-wide singletons a phone keeps for one run are cleared between
 * tests, and the main looper is driven until an answer arrives.
 */
object AppTestSupport {

    fun reset() {
        LoginFragment.setInstance(null)
        SplashFragment.setInstance(null)
        ForgotPasswordFragment.setInstance(null)
        ReflectionHelpers.setStaticField(Picasso::class.java, "singleton", null)
        ReflectionHelpers.setStaticField(AppManager::class.java, "appManager", null)
        ReflectionHelpers.setStaticField(Utils::class.java, "lastClickTime", 0L)
        ReflectionHelpers.setStaticField(DatabaseMM::class.java, "databaseMM", null)
        // A snackbar still current from the last test would hold back every later one.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
        // The process lifecycle outlives a test in this JVM; the next test's process begins in the
        // background.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        BaseApplication.isForeground = false
    }

    /**
     * Starts the process lifecycle as the manifest's androidx-startup provider does on a phone
     * (Robolectric starts no provider): the owner, as in a new process, follows this test's
     * activities into the foreground and out of it.
     */
    fun startProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true))
            ReflectionHelpers.setField(owner, field, value)
        ReflectionHelpers.callInstanceMethod<Any>(owner, "attach\$lifecycle_process_release",
            ReflectionHelpers.ClassParameter.from(android.content.Context::class.java, ApplicationProvider.getApplicationContext()))
    }

    fun grantPermissions() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
        )
    }

    fun sendLocation(latitude: Double, longitude: Double) {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val manager = context.getSystemService(LocationManager::class.java)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        shadowOf(manager).simulateLocation(location)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Signs in on a new sign-in screen as the test data's agent, and returns the screen that
     * sign-in starts.
     */
    fun signInOnLauncher(): Intent {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idleFor(1000)
        sendLocation(45.46, 9.19)
        launcher.findViewById<EditText>(R.id.etEmail).setText("agent@fleet.example")
        launcher.findViewById<EditText>(R.id.etPassword).setText("delivery1")
        launcher.findViewById<Button>(R.id.btnSignIn).performClick()
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        return shadowOf(launcher).nextStartedActivity
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the main looper, its clock moving on as the real one does, until the condition holds.
     */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            idleFor(20)
            Thread.sleep(20)
        }
        return condition()
    }

    /**
     * Lets the shown snackbar time out before the next message: Material holds a snackbar queued
     * behind a shown one only weakly, so a garbage collection could drop it.
     */
    fun snackbarTimesOut() = idleFor(3000)

    /**
     * The text of the newest snackbar on the screen of the view.
     */
    fun snackbarText(view: View): String? = snackbarTexts(view.rootView).lastOrNull()

    /**
     * Whether the screen of the view shows a snackbar with the text, once the looper has shown it.
     */
    fun snackbarShows(view: View, text: String): Boolean = idleUntil { snackbarTexts(view.rootView).any { it.startsWith(text) } }

    private fun snackbarTexts(view: View): List<String> = when {
        view.id == com.google.android.material.R.id.snackbar_text -> listOf((view as TextView).text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { snackbarTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Starts the stand-in backend on a free port with the test data (its TODAY and TOMORROW made
     * dates), changed as the test needs, and stores it as the app's server.
     */
    fun startBackend(dataFile: String = "src/test/resources/backend/paid.json", change: (JsonObject) -> Unit = {}): StandInBackend {
        val data = JsonParser.parseString(Files.readString(Paths.get(dataFile))
            .replace("TODAY", LocalDate.now().toString()).replace("TOMORROW", LocalDate.now().plusDays(1).toString())).asJsonObject
        change(data)
        val backend = StandInBackend(data)
        val url = backend.start(0)
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        Config.setAppMode(context, "MANUAL")
        Prefs.with(context).save("obvalin_app_manual_mode", url)
        return backend
    }
}
