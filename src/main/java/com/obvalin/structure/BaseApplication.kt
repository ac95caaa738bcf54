/*
 * Sets up process-wide libraries once at startup, then tracks whether the whole app is in the
 * foreground through ProcessLifecycleOwner callbacks. Other classes read the companion's flags and
 * instance, and BaseActivity writes isKillState.
 */
package com.obvalin.structure

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.hippo.activity.HippoActivityLifecycleCallback
import com.squareup.picasso.Picasso
import com.obvalin.utility.Toaster
import io.paperdb.Paper
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File

class BaseApplication : MultiDexApplication(), LifecycleObserver {

    override fun onCreate() {
        HippoActivityLifecycleCallback.register(this)
        super.onCreate()

        try {
            val preferences = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
            // Deletes filesDir/ZoomTables.data once, until app data is cleared, because the
            // "fixed" flag is written after the delete; any failure here is swallowed so startup
            // continues.
            if (!preferences.contains("fixed")) {
                File(filesDir, "ZoomTables.data").delete()
                preferences.edit().putBoolean("fixed", true).apply()
            }
        } catch (ex: Exception) {
        }

        //Paper storage of data...
        Paper.init(this)

        // Firebase crashlytics
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } catch (ex: Exception) {
        }

        Picasso.setSingletonInstance(Picasso.Builder(this).build())

        val processLifecycleOwner = ProcessLifecycleOwner.get()
        processLifecycleOwner.lifecycle.addObserver(this)

        //initialize realm database
        try {
            Realm.init(this)
            // A schema change that needs a migration deletes the stored Realm data instead of
            // migrating it.
            Realm.setDefaultConfiguration(
                RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build()
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Assigned last, so get() returns null to anything that calls it during the setup above.
        instance = this
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Driven by the process-wide lifecycle, so it stays true while any activity is started and
        // turns false only after all have stopped.
        isForeground = true
        Toaster.info("Foreground")

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        isForeground = false
        Toaster.info("Background")

    }

    companion object {

        var instance: BaseApplication? = null
        @JvmField
        var isKillState: Boolean = false
        @JvmField
        var isForeground: Boolean = false

        @JvmStatic()
        fun get(): BaseApplication? {
            return instance
        }
    }
}
