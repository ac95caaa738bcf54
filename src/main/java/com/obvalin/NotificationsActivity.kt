/*
 * Fetches the agent's notifications once, when the screen is built, and lists them. Back hands
 * RESULT_OK to the opener; for HomeActivity, any result means the day is reloaded.
 */
package com.obvalin

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.adapter.NotificationsAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * The notifications the server sent the agent about tasks updated or deleted, newest first.
 */
class NotificationsActivity : BaseActivity() {
    /**
     * Filled in place on success, after which the adapter is notified.
     */
    private val appNotificationList = ArrayList<AppNotification>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_task)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.notifications_text)
        findViewById<android.view.View>(R.id.llBack).setOnClickListener { onBackPressed() }
        val adapter = NotificationsAdapter(this, appNotificationList)
        val rvTasks = findViewById<RecyclerView>(R.id.rvTasks)
        rvTasks.layoutManager = LinearLayoutManager(this)
        rvTasks.adapter = adapter
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build()
        RestClient.getApiInterface(this).getNotifications(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                appNotificationList.clear()
                // The server's array is reversed, so the last entry it sends is listed first.
                appNotificationList.addAll(commonResponse.toResponseModel(Array<AppNotification>::class.java).reversed())
                adapter.notifyDataSetChanged()
            }

            // On failure the list is left empty, since the only load happens in onCreate.
            override fun failure(error: APIError<*>) {
            }
        })
    }

    override fun onBackPressed() {
        // Set before leaving, so going back always yields RESULT_OK.
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }
}
