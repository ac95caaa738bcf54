/*
 * Lists the tasks the agent created, loaded once into tasksList when the screen is built and shown
 * by notifying the adapter. editTask fetches the full task by job_id and stores it as appManager's
 * current task. It then opens EditTaskActivity with the same job_id, which that screen uses to
 * find the task, so these two steps must stay in this order. Back always hands RESULT_OK to the
 * opener.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.CreatedTasksListAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Task
import com.obvalin.model.TaskCreated
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * The tasks the agent made, from the server; a tapped one opens for editing.
 */
class CreateTaskActivity : BaseActivity() {
    private val tasksList = ArrayList<TaskCreated>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_task)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.created_tasks_text)
        findViewById<android.view.View>(R.id.llBack).setOnClickListener { onBackPressed() }
        val adapter = CreatedTasksListAdapter(this, tasksList)
        val rvTasks = findViewById<RecyclerView>(R.id.rvTasks)
        rvTasks.layoutManager = LinearLayoutManager(this)
        rvTasks.adapter = adapter
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build()
        RestClient.getApiInterface(this).getCreatedTasks(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // Clearing first makes the list match the latest response only.
                tasksList.clear()
                tasksList.addAll(commonResponse.toResponseModel(Array<TaskCreated>::class.java))
                adapter.notifyDataSetChanged()
            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    /**
     * Loads the whole task and opens the edit screen on it.
     */
    fun editTask(task: TaskCreated) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_id", task.job_id)
            .build()
        RestClient.getApiInterface(this).viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // Only the first task of the returned array is used.
                appManager.setCurrentTask(commonResponse.toResponseModel(Array<Task>::class.java)[0])
                val bundle = Bundle()
                bundle.putString("job_id", task.job_id)
                // Started for a result with code 551. EditTaskActivity answers RESULT_OK with the
                // job_id once the edit is saved.
                Transition.transitForResult(this@CreateTaskActivity, EditTaskActivity::class.java, 551, bundle)
            }

            // On failure nothing is stored and the edit screen is not opened.
            override fun failure(error: APIError<*>) {
            }
        })
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }
}
