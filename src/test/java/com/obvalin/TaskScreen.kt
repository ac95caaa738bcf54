package com.obvalin

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvalin.AppTestSupport.grantPermissions
import com.obvalin.AppTestSupport.idleFor
import com.obvalin.AppTestSupport.idleUntil
import com.obvalin.AppTestSupport.startBackend
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.backend.StandInBackend
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The way to a task screen as the agent takes it: sign in against the stand-in backend, then tap
 * the task's row on the home screen.
 */
class TaskScreen {
    lateinit var backend: StandInBackend
    lateinit var home: HomeActivity

    fun agent(data: JsonObject = backend.data): JsonObject = data.getAsJsonArray("agents")[0].asJsonObject

    fun task(jobId: String, data: JsonObject = backend.data): JsonObject =
        agent(data).getAsJsonArray("tasks").first { it.asJsonObject.get("job_id").asString == jobId }.asJsonObject

    fun status(jobId: String) = task(jobId).get("job_status").asInt

    /**
     * Task 9001 started, with the properties given (values in JSON).
     */
    fun startedTask(data: JsonObject, vararg properties: Pair<String, Any>): JsonObject {
        val task = task("9001", data)
        task.addProperty("job_status", 1)
        for ((key, value) in properties) task.add(key, JsonParser.parseString(value.toString()))
        return task
    }

    fun rows(list: RecyclerView): List<String> {
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTimeAndType).text.toString() }
    }

    fun open(row: Int, change: (JsonObject) -> Unit = {}): TaskDetailsActivity {
        signIn(change)
        return tap(row)
    }

    /**
     * Signs in as a user does and opens the home screen that sign-in starts.
     */
    fun signIn(change: (JsonObject) -> Unit = {}): HomeActivity {
        backend = startBackend(change = change)
        grantPermissions()
        home = Robolectric.buildActivity(HomeActivity::class.java, AppTestSupport.signInOnLauncher()).setup().get()
        return home
    }

    fun tap(row: Int): TaskDetailsActivity {
        val list = home.findViewById<RecyclerView>(R.id.rvTasks)
        idleUntil { rows(list).size > row }
        list.getChildAt(row).findViewById<View>(R.id.rlTask).performClick()
        val task = Robolectric.buildActivity(TaskDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idleFor(500)
        return task
    }

    /**
     * Back to the home screen, which reloads its tasks, and the task opened again.
     */
    fun reopen(task: TaskDetailsActivity): TaskDetailsActivity {
        task.onBackPressed()
        idleFor(500)
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(task).resultIntent)
        idleFor(500)
        return tap(0)
    }

    fun close() {
        backend.stop()
        AppTestSupport.reset()
    }
}
