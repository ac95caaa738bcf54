/*
 * Robolectric tests that drive the task, home, launcher and offers screens through a TaskScreen
 * helper and its backend. They cover work kept on the device while offline and sent later, push
 * messages handed to the messaging service, blocked overlay touches, location upload, and tracking
 * restarted after boot. Most tests change the agent's backend data in a lambda before the screen
 * opens, then act on views and assert on both the views and the backend's stored task or agent.
 * online() switches the backend and the shadow connectivity together, and it keeps the backend's
 * port so the backend can be started again on that port. tearDown closes the screen after every
 * test.
 */
package com.obvalin

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.metering.DatabaseMM
import com.obvalin.receiver.UserActivityRecognitionReceiver
import com.obvalin.database.RealmOperations
import com.obvalin.utility.Prefs
import com.obvalin.fcm.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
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
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineAndPushTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own screen and backend.
     */
    private val screen = TaskScreen()
    /**
     * This is the port the backend listened on before it was last stopped, and it stays 0 until
     * then. A later online(true) or a test's own start call restarts the backend on it.
     */
    private var port = 0

    @After
    fun tearDown() = screen.close()

    /**
     * The device's network on or off: off, the backend can't be reached either.
     */
    private fun online(task: TaskDetailsActivity, online: Boolean) {
        // When going offline, the port is read before stop() so it is still known afterwards.
        // Going online therefore relies on an earlier offline call or stop having set port.
        if (online) screen.backend.start(port) else port = screen.backend.port.also { screen.backend.stop() }
        // Online reports a connected Wi-Fi network and offline reports no active network, so the
        // app's connectivity check matches the backend's state.
        val connectivity = shadowOf(task.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    }

    @Test
    fun workDoneOfflineIsKeptAndSentInOrderOnceOnline() {
        // Before the task opens, caching is turned on for the fleet and task 9001 gets three
        // optional fields (notes, images, arrived) and two custom fields: one Text and one Image.
        val task = screen.open(0) {
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("app_caching", 1)
            screen.task("9001", it).add("app_optional_fields", com.google.gson.JsonParser.parseString(
                "[{\"label\":\"notes\",\"value\":1},{\"label\":\"images\",\"value\":1},{\"label\":\"arrived\",\"value\":1}]"))
            screen.task("9001", it).add("fields", com.google.gson.JsonParser.parseString(
                "{\"custom_field\":[{\"label\":\"Receiver_name\",\"data_type\":\"Text\"},{\"label\":\"Door_photo\",\"data_type\":\"Image\"}]}"))
        }
        // The device goes offline before the first action, so every step below can only be kept
        // locally.
        online(task, false)
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        // The status label changes on the device even though nothing reaches the backend.
        assertTrue(idleUntil { task.findViewById<android.widget.TextView>(R.id.tvTaskStatus).text.toString() == "Started" })
        task.findViewById<View>(R.id.rlAddNotes).performClick()
        val notes = task.findViewById<LinearLayout>(R.id.llNotes)
        notes.getChildAt(0).findViewById<EditText>(R.id.etCustomFieldValue).setText("Gate code 12")
        notes.getChildAt(0).findViewById<View>(R.id.tvSave).performClick()
        task.findViewById<View>(R.id.rlAddImages).performClick()
        // Item 1 of the chooser dialog is picked, and the activity it starts is then answered with
        // the file below as its result.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        val picked = File(task.filesDir, "picked.jpg")
        // A 64×48 JPEG is written so that the returned Uri points at real image bytes.
        picked.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val field = task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(0)
        idleFor(600)
        // The edit/save control is clicked once before the text is set and once after, with 600 ms
        // of looper time passed before each click.
        field.findViewById<View>(R.id.llEditSave).performClick()
        field.findViewById<EditText>(R.id.etCustomFieldValue).setText("Anna Bianchi")
        idleFor(600)
        field.findViewById<View>(R.id.llEditSave).performClick()
        task.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(1).findViewById<View>(R.id.rlAddImages).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleFor(1000)
        // The backend still holds status 0, while the local store reports the work as pending.
        assertEquals(0, screen.status("9001"))
        assertTrue(RealmOperations.isPending(task))

        online(task, true)
        // Once the device is back online, this click is followed by the backend reaching status 4
        // with all the kept work.
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { screen.status("9001") == 4 })
        // Exactly four history entries must arrive, in the order the work was done offline: the
        // note, the start (status 1), the photo, then this last status change.
        assertTrue(idleUntil { screen.task("9001").getAsJsonArray("task_history").size() == 4 })
        val history = screen.task("9001").getAsJsonArray("task_history").map { it.asJsonObject }
        assertEquals(listOf("text_added", "state_changed", "image_added", "state_changed"), history.map { it.get("type").asString })
        assertTrue(history[1].get("description").asString.startsWith("Status changed to 1"))
        // The image_added description is a path to a backend file, and that file must be
        // non-empty, which shows the bytes were uploaded and not just a name.
        assertTrue(screen.backend.file(history[2].get("description").asString)!!.isNotEmpty())
        val fields = screen.task("9001").getAsJsonObject("fields").getAsJsonArray("custom_field").map { it.asJsonObject.get("fleet_data")?.asString }
        assertEquals("Anna Bianchi", fields[0])
        fun photo() = screen.task("9001").getAsJsonObject("fields").getAsJsonArray("custom_field")[1].asJsonObject.get("fleet_data")?.asString ?: ""
        // The photo field is polled until it holds a "/files/" path, because it can arrive after
        // the rest of the task.
        assertTrue(idleUntil { photo().contains("/files/") })
        val photo = photo()
        // The first quoted path is cut out of the field value, for example ["/files/a.jpg"] gives
        // /files/a.jpg, and that file must hold data.
        assertTrue(screen.backend.file(photo.substringAfter("[\"").substringBefore("\""))!!.isNotEmpty())
        assertFalse(RealmOperations.isPending(task))
    }

    @Test
    fun changeWhoseRequestFailsOfflineIsKeptAndSentByTheNextSync() {
        val task = screen.open(0) { screen.agent(it).getAsJsonObject("fleetInfo").addProperty("app_caching", 1) }
        // The location was just sent, so the change goes out at once, and the device goes offline
        // while it is under way.
        Prefs.with(task).save("last_location_update_timestamp", System.currentTimeMillis())
        // The backend is stopped while the network still reports connected, so the click's request
        // is attempted and fails.
        port = screen.backend.port.also { screen.backend.stop() }
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        // Connectivity is dropped only after the click has started its request.
        shadowOf(task.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // The failed request leaves the change pending, and the screen keeps the Started label.
        assertTrue(idleUntil { RealmOperations.isPending(task) })
        assertEquals("Started", task.findViewById<android.widget.TextView>(R.id.tvTaskStatus).text.toString())

        online(task, true)
        // The click made after coming back online sends the kept change, so the status change to 1
        // is the first history entry.
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { screen.task("9001").has("task_history") })
        assertTrue(screen.task("9001").getAsJsonArray("task_history")[0].asJsonObject.get("description").asString.startsWith("Status changed to 1"))
        assertTrue(idleUntil { !RealmOperations.isPending(task) })
    }

    @Test
    fun logoutWaitsUntilTheOfflineWorkIsSent() {
        val task = screen.open(0) { screen.agent(it).getAsJsonObject("fleetInfo").addProperty("app_caching", 1) }
        online(task, false)
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { RealmOperations.isPending(task) })
        // Logout goes through the home menu's popup, invoking its click listener with the logout
        // item.
        fun logout() {
            screen.home.findViewById<View>(R.id.ivMenu).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menuLogout))
        }
        logout()
        // While work is pending, logout is refused with a notice and the agent's access token
        // stays on the backend.
        assertTrue(AppTestSupport.snackbarShows(screen.home.findViewById(R.id.ivMenu), screen.home.getString(R.string.sync_before_logout_text)))
        assertTrue(screen.agent().has("access_token"))

        online(task, true)
        // Task 9002 is still stored locally just before the successful logout.
        assertTrue(RealmOperations.getTaskViaId(task, "9002") != null)
        logout()
        // Once back online, the second logout first sends the kept status change (status 1),
        // clears the pending state and removes the token.
        assertTrue(idleUntil { !screen.agent().has("access_token") })
        assertEquals(1, screen.status("9001"))
        assertFalse(RealmOperations.isPending(task))
        // Nothing of this agent's day stays on the device for the next one.
        assertTrue(idleUntil { RealmOperations.getTaskViaId(task, "9002") == null })
    }

    /**
     * Signed in online with the fleet's caching on, then the app opened again offline: the home
     * screen it opens from the stored login data.
     */
    private fun openAgainOffline(change: (com.google.gson.JsonObject) -> Unit = {}): HomeActivity {
        val home = screen.signIn {
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("app_caching", 1)
            change(it)
        }
        // Waiting for both rows ensures the day's tasks are stored before the app is closed.
        assertTrue(idleUntil { screen.rows(home.findViewById(R.id.rvTasks)).size == 2 })
        home.finish()
        // The port is kept so a test can restart the backend afterwards.
        port = screen.backend.port.also { screen.backend.stop() }
        shadowOf(home.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // With no backend and no network, the launcher must still move on, and it must start
        // HomeActivity from the stored login data.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(idleUntil { shadowOf(launcher).peekNextStartedActivity() != null })
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        // screen.home is replaced so that helpers such as screen.tap act on the reopened home.
        screen.home = Robolectric.buildActivity(HomeActivity::class.java, started).setup().get()
        return screen.home
    }

    @Test
    fun signInOfflineOpensFromTheStoredLoginDataAndListsTheKeptDay() {
        val home = openAgainOffline()
        assertTrue(idleUntil { screen.rows(home.findViewById(R.id.rvTasks)).size == 2 })
        assertTrue(screen.rows(home.findViewById(R.id.rvTasks))[1].contains("Delivery"))
        // The next date has no kept tasks, so only the empty-list view shows.
        home.findViewById<View>(R.id.ivNextDate).performClick()
        assertTrue(idleUntil { home.findViewById<View>(R.id.tvNoTasks).visibility == View.VISIBLE })
        // The backend is started again on the saved port before the test ends.
        screen.backend.start(port)
    }

    @Test
    fun keptTaskWorkedOfflineIsSentOnceOnline() {
        // Only the notes optional field is enabled for task 9001 here.
        openAgainOffline { screen.task("9001", it).add("app_optional_fields", com.google.gson.JsonParser.parseString("[{\"label\":\"notes\",\"value\":1}]")) }
        val task = screen.tap(0)
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { task.findViewById<android.widget.TextView>(R.id.tvTaskStatus).text.toString() == "Started" })
        task.findViewById<View>(R.id.rlAddNotes).performClick()
        val note = task.findViewById<LinearLayout>(R.id.llNotes).getChildAt(0)
        note.findViewById<EditText>(R.id.etCustomFieldValue).setText("Gate code 12")
        note.findViewById<View>(R.id.tvSave).performClick()
        idleFor(500)

        online(task, true)
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        // At least two entries are awaited and only the first two are checked, since further
        // entries may follow the note and the start.
        assertTrue(idleUntil { (screen.task("9001").getAsJsonArray("task_history")?.size() ?: 0) >= 2 })
        val history = screen.task("9001").getAsJsonArray("task_history").map { it.asJsonObject }
        assertEquals(listOf("text_added", "state_changed"), history.take(2).map { it.get("type").asString })
        assertTrue(history[1].get("description").asString.startsWith("Status changed to 1"))
    }

    @Test
    fun pushShowsANotificationWhoseButtonsAnswerTheTaskAndWhoseTapOpensHome() {
        val home = screen.signIn()
        // The service is built directly and given the message, as if it had come from the
        // messaging platform.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("agent").addData("job_id", "9001").addData("title", "New task")
            .addData("message", "Bakery Rossi, Via Roma 1").addData("accept_button", "1").build())
        val notifications = home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is looked up under id 9001, the same number as the pushed job_id.
        val notification = shadowOf(notifications).getNotification(9001)
        // With accept_button "1", the notification carries Accept and Decline actions, in that
        // order.
        assertEquals(listOf("Accept", "Decline"), notification.actions.map { it.title.toString() })
        notification.actions[0].actionIntent.send()
        // Firing Accept moves the task to status 7 on the backend.
        assertTrue(idleUntil { screen.status("9001") == 7 })

        notification.contentIntent.send()
        assertTrue(idleUntil { shadowOf(home.application).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name })
    }

    /**
     * The push handed to the messaging service as the host hands it on: the fleet's latest
     * notification to the agent, or the data given.
     */
    private fun push(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("agent")
        // With no arguments, the last entry of the agent's notifications in the backend data is
        // pushed, each value read as a string. An empty notifications array makes last() throw.
        val pushed = if (data.isEmpty()) screen.agent().getAsJsonArray("notifications").last().asJsonObject.entrySet().map { it.key to it.value.asString } else data.toList()
        for ((key, value) in pushed) message.addData(key, value)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message.build())
        AppTestSupport.idle()
    }

    @Test
    fun pushWhileTheTaskIsOpenReloadsItOrLeavesWhenDeleted() {
        // The process lifecycle is started so the app counts as being in the foreground, and the
        // push then gives a dialog rather than a notification.
        AppTestSupport.startProcessLifecycle()
        val task = screen.open(0)
        // The backend changes the task's address, and confirming the push dialog reloads the open
        // task with the new address.
        screen.backend.updateTask("agent@fleet.example", "9001", com.google.gson.JsonParser.parseString("{\"jobAddress\":\"Via Nuova 2, Milano\"}").asJsonObject)
        push()
        assertEquals(0, shadowOf(task.getSystemService(NotificationManager::class.java)).allNotifications.size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { task.findViewById<android.widget.TextView>(R.id.tvAddress).text.toString() == "Via Nuova 2, Milano" })

        // After the task is deleted, confirming the push shows a notice and the screen finishes
        // once 3 seconds have passed.
        screen.backend.deleteTask("agent@fleet.example", "9001")
        push()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppTestSupport.snackbarShows(task.findViewById(R.id.tvAddress), "This task has been deleted."))
        idleFor(3000)
        assertTrue(idleUntil { task.isFinishing })
    }

    @Test
    fun pushOfAnOfferWhileTheOffersAreOpenIsAnsweredThere() {
        AppTestSupport.startProcessLifecycle()
        val home = screen.signIn()
        home.findViewById<View>(R.id.tvNewTasks).performClick()
        // The offers screen is built from the intent that home started.
        val offers = Robolectric.buildActivity(NewTaskActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = offers.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvNewTasks)
        // The list is measured and laid out at 480 by 4000 so its rows are bound, and the lambda
        // reads each row's address.
        val rows = { list.measure(0, 0); list.layout(0, 0, 480, 4000); (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.tvAddress).text.toString() } }
        assertTrue(idleUntil { rows().size == 2 })
        // Confirming the dialog for offer 9102 adds that task to the agent on the backend and
        // removes it from the list, leaving one row.
        push("job_id" to "9102", "title" to "New task", "message" to "Paolo Gialli, Via Manzoni 8, Milano", "accept_button" to "1")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { screen.agent().getAsJsonArray("tasks").any { it.asJsonObject.get("job_id").asString == "9102" } })
        assertTrue(idleUntil { rows() == listOf("Marta Neri, Via Dante 3, Milano") })
    }

    @Test
    fun overlayTouchesAreDroppedWithANoticeExceptTheFirstAfterAPush() {
        // Overlay blocking is turned on for the fleet, and call_fleet_as supplies the word
        // "courier" used in the notice text.
        val home = screen.signIn {
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("isBlockOverlay", true)
            screen.agent(it).getAsJsonObject("fleetInfo").addProperty("call_fleet_as", "courier")
        }
        val button = home.findViewById<View>(R.id.tvNewTasks)
        // The button's window position is read so the tap lands 5 px inside it.
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        // A tap whose tool is unknown, as an app drawing over this one passes it on.
        fun overlayTap(): Boolean {
            val pointer = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
            val coords = MotionEvent.PointerCoords().apply { x = at[0] + 5f; y = at[1] + 5f }
            // dispatchTouchEvent returns false when the touch is dropped.
            return home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(pointer), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        assertFalse(overlayTap())
        assertTrue(AppTestSupport.snackbarShows(button, "Please turn off apps that draw over other apps to use this courier app."))
        // After a push, exactly one unknown-tool tap goes through, and the next one is dropped
        // again.
        push("job_id" to "9001", "title" to "New task", "message" to "Bakery Rossi, Via Roma 1")
        assertTrue(overlayTap())
        assertFalse(overlayTap())
    }

    @Test
    fun locationsAreStoredAndUploadedTheTaskPathBeforeItsStatusChange() {
        val task = screen.open(0)
        // Two locations are sent 10 s apart, and the status change uploads both trail points
        // before status 1 is stored.
        AppTestSupport.sendLocation(45.4642, 9.19)
        idleFor(10_000)
        AppTestSupport.sendLocation(45.4650, 9.1912)
        task.findViewById<View>(R.id.rlPositiveAction).performClick()
        assertTrue(idleUntil { screen.status("9001") == 1 })
        fun trail() = screen.agent().getAsJsonArray("location_trail").map { it.asJsonObject.get("lat").asDouble }
        assertEquals(listOf(45.4642, 45.4650), trail())

        idleFor(10_000)
        AppTestSupport.sendLocation(45.4701, 9.2)
        // Firing the next scheduled alarm's operation triggers the upload that appends the third
        // point.
        shadowOf(task.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        assertTrue(idleUntil { trail().size == 3 })
        assertEquals(45.4701, trail()[2], 0.0)
    }

    @Test
    fun bootRestartsTrackingAndAStillAgentStopsItLater() {
        val home = screen.signIn()
        // The test WorkManager is set up so that work the receiver enqueues can be driven from the
        // test.
        WorkManagerTestInitHelper.initializeTestWorkManager(home)
        AppManager.getInstance().stopLocationUpdateService(home)
        // Tracking is stopped and then the boot broadcast restarts it, so the next location is
        // stored as one path item.
        home.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(home.packageName))
        AppTestSupport.idle()
        AppTestSupport.sendLocation(45.4642, 9.19)
        assertEquals(1, DatabaseMM.getInstance(home).currentPathItemsToUpload.size)

        // A STILL enter event is serialized into the intent under the extra key that
        // ActivityTransitionResult is read from.
        val still = ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0)
        val intent = Intent(home, UserActivityRecognitionReceiver::class.java)
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(still)),
            intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        home.sendBroadcast(intent)
        AppTestSupport.idle()
        val work = WorkManager.getInstance(home).getWorkInfosForUniqueWork(UserActivityRecognitionReceiver.UNIQUE_KEY).get().single()
        // The enqueued unique work is made to run now instead of after its delay. After that, a
        // new location is no longer stored and the count stays 1.
        WorkManagerTestInitHelper.getTestDriver(home)!!.setInitialDelayMet(work.id)
        idleFor(10_000)
        AppTestSupport.sendLocation(45.47, 9.2)
        assertEquals(1, DatabaseMM.getInstance(home).currentPathItemsToUpload.size)
    }
}
