/*
 * Shows a fleet's total and available capacity, fetched from the server when the screen opens and
 * again on each pull-to-refresh. onCreate binds the two text views and the swipe container, then
 * starts the first fetch. The request callback writes the first entry of the response into the
 * views, and it stops the refresh spinner whether the call succeeds or fails. The back control
 * sets RESULT_OK and leaves through Transition.exit.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.model.CapacityResponse
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class CapacityActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private lateinit var tvAvailableCapacity: TextView
    private lateinit var tvTotalCapacity: TextView
    private lateinit var swipeContainer: SwipeRefreshLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capacity)
        tvTotalCapacity = findViewById(R.id.tvTotalCapacityText)
        tvAvailableCapacity = findViewById(R.id.tvAvailableCapacityText)
        val llBack = findViewById<LinearLayout>(R.id.llBack)
        Utils.setOnClickListener(this, llBack)
        swipeContainer = findViewById(R.id.swipeContainer)
        swipeContainer.setOnRefreshListener(this)
        // The first load starts here, after every lateinit view is bound, because the callback
        // writes to those views.
        getFleetCapacityData()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.llBack) {
            performBackAction()
        }
    }

    private fun performBackAction() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    /**
     * Pulling the screen down refetches.
     */
    override fun onRefresh() {
        getFleetCapacityData()
    }

    private fun getFleetCapacityData() {
        val accessToken =
            Dependencies.getAccessToken(this)
        // The access token is the only parameter, passed to the API call as the builder's map.
        val params: CommonParams = CommonParams.Builder()
            .add("access_token", accessToken)
            .build()
        RestClient.getApiInterface(this).getFleetCapacity(params.map).enqueue(object :
            ResponseResolver<CapacityResponse>(this, true, true) {
            override fun success(capacityResponse: CapacityResponse) {
                // The spinner is cleared in both callbacks, so a failed pull does not leave it
                // spinning.
                swipeContainer.isRefreshing = false
                // Only the first element of data is read, and an empty list makes this lookup
                // throw before either view changes.
                tvAvailableCapacity.text = String.format("%s", capacityResponse.data[0].availableCapacity)
                tvTotalCapacity.text = String.format("%s", capacityResponse.data[0].totalCapacity)
            }

            override fun failure(error: APIError<*>) {
                swipeContainer.isRefreshing = false
            }
        })
    }
}
