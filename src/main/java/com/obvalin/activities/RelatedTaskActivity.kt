/*
 * Loads the tasks tied to AppManager's current task, using its pickupDeliveryRelationship and the
 * job_id extra, and lists them through TasksAsListAdapter. The adapter starts empty and is
 * refreshed from parentTaskList when the answer arrives. showTaskDetails ends the screen with the
 * chosen task as its result.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.TasksAsListAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * The tasks related to the task screen's task (one pickup and delivery group), fetched from the
 * server; a tapped one goes back to the task screen to be shown there (RESULT_OK with its job_id
 * and whether it may be worked on).
 */
class RelatedTaskActivity : BaseActivity() {
    /**
     * Holds the tasks from the last successful answer; success clears it before adding, so a
     * repeated load replaces the list rather than appending to it.
     */
    private val parentTaskList = ArrayList<Task>()

    /**
     * Returns the same list instance the adapter is refreshed with, not a copy.
     */
    fun getParentTaskList(): ArrayList<Task> = parentTaskList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_task)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.related_tasks_text)
        findViewById<android.view.View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        val adapter = TasksAsListAdapter(this, ArrayList(), false)
        val rvTasks = findViewById<RecyclerView>(R.id.rvTasks)
        rvTasks.layoutManager = LinearLayoutManager(this)
        rvTasks.adapter = adapter
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("pickup_delivery_relationship", getAppManager().currentTask.pickupDeliveryRelationship)
            .add("job_id", intent.getStringExtra("job_id"))
            .build()
        RestClient.getApiInterface(this).getRelatedTask(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                parentTaskList.clear()
                parentTaskList.addAll(commonResponse.toResponseModel(Array<Task>::class.java))
                adapter.refreshAdapterDataSet(parentTaskList, false)
            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    fun showTaskDetails(isTaskEditable: Boolean, jobId: String) {
        // The result is set before exiting so the caller's onActivityResult receives RESULT_OK
        // with is_task_editable and job_id.
        setResult(Activity.RESULT_OK, Intent().putExtra("is_task_editable", isTaskEditable).putExtra("job_id", jobId))
        Transition.exit(this)
    }
}
