package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * A taxi task, opened by sign-in for the one in progress or from the task list: shows the task
 * and moves it along its statuses as the task screen does, the recorded path first.
 */
class TaxiActivity : BaseActivity(), View.OnClickListener {
    private lateinit var task: Task
    private lateinit var tvTaskStatus: TextView
    private lateinit var btnPositiveAction: Button
    private lateinit var progressBar: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxi)
        task = intent.getParcelableExtra(Task::class.java.name)!!
        tvTaskStatus = findViewById(R.id.tvTaskStatus)
        btnPositiveAction = findViewById(R.id.btnPositiveAction)
        progressBar = findViewById(R.id.progressBar)
        findViewById<TextView>(R.id.tvCustomerName).text = task.customerName
        findViewById<TextView>(R.id.tvAddress).text = task.jobAddress
        Utils.setOnClickListener(this, findViewById(R.id.llBack), btnPositiveAction)
        showTask()
    }

    private fun showTask() {
        tvTaskStatus.text = Restring.getString(this, task.taskStatus.passiveResourceId)
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, task.taskStatus.colorResourceId))
        btnPositiveAction.text = task.nextPositiveStatus.getActive(this)
        btnPositiveAction.visibility = if (task.isCompleted) View.GONE else View.VISIBLE
        progressBar.visibility = View.GONE
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.llBack -> performBackAction()
            R.id.btnPositiveAction -> sendLocationAndChangeTaskStatus(true)
        }
    }

    /**
     * The path recorded since the last upload goes first, unless a location went up in the last
     * five seconds; PathUploadReceiver then calls performChangeTaskStatus.
     */
    private fun sendLocationAndChangeTaskStatus(isPositive: Boolean) {
        btnPositiveAction.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        if (System.currentTimeMillis() - PathUploadReceiver.getLastLocationUpdated(this) > 5000) {
            Prefs.with(this).save("hit_in_progress", false)
            PathUploadReceiver.retrievePaths(this, isPositive, null)
        } else {
            performChangeTaskStatus(isPositive, null, false)
        }
    }

    /**
     * A path that could not go up (isNetworkError) stays stored for the next upload; the status
     * changes all the same.
     */
    fun performChangeTaskStatus(isPositive: Boolean, reason: String?, isNetworkError: Boolean) {
        val status = (if (isPositive) task.nextPositiveStatus else task.nextNegativeStatus).value
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_status", status)
            .add("job_id", task.job_id)
            .add("reason", reason)
            .add("lat", LocationUtils.getLATITUDE(this))
            .add("lng", LocationUtils.getLONGITUDE(this))
            .add("version", "v2")
            .build()
        RestClient.getApiInterface(this).changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(this) {
            override fun success(commonResponse: CommonResponse) {
                task.job_status = status.toString()
                showTask()
            }

            override fun failure(error: APIError<*>?) {
                showTask()
            }
        })
    }

    /**
     * Opened by sign-in, the screen leads home; opened from the task list, it goes back to it.
     */
    private fun performBackAction() {
        if (intent.getBooleanExtra("is_from_notification", false)) {
            Transition.transit(this, HomeActivity::class.java)
            return
        }
        setResult(Activity.RESULT_OK, Intent())
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }
}
