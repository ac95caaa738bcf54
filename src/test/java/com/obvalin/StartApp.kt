/*
 * Runs the app once under Robolectric and leaves its first screen for a person to inspect. The
 * backend is loaded and started first, and the app mode and server URL are saved. Only then is the
 * launcher activity built, idled, drawn to a file and walked for text. The backend is stopped
 * last.
 */
package com.obvalin

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obvalin.appdata.Config
import com.obvalin.backend.StandInBackend
import com.obvalin.utility.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Paths

/**
 * The README's start command: the stand-in backend started with stubs/backend/data.json and set
 * as the server, the app started as a phone starts it, its screen saved as target/screen.png and
 * its texts printed. Run with -Dtest=StartApp; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backend = StandInBackend(StandInBackend.load(Paths.get("stubs/backend/data.json")))
        val serverUrl = backend.start(0)
        println("Stand-in backend at $serverUrl")
        val context = ApplicationProvider.getApplicationContext<Application>()
        // These settings are written before the activity is built, so they are already in place
        // when setup() creates, starts and resumes it.
        Config.setAppMode(context, "MANUAL")
        Prefs.with(context).save("obvalin_app_manual_mode", serverUrl)
        AppTestSupport.grantPermissions()
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Lets the work posted during launch run before the window is captured.
        AppTestSupport.idleFor(1500)
        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
        // class makes draw() put real pixels into it.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the test run's working directory. PNG is lossless, so the
        // quality of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as target/screen.png; it shows:")
        printTexts(decor)
        backend.stop()
    }

    /**
     * Walks the view tree depth first. A view that is not shown is skipped with all its children.
     * Each TextView prints its text, or its hint when the text is empty, and a view with neither
     * prints nothing.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotEmpty()) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
