/*
 * Shows the agent's incentive data in a tab strip over a pager. The adapter is attached to the
 * pager and the tabs before any data exists. A single request for today's incentive data then
 * fills it, and the tabs follow whatever the adapter holds.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.IncentiveTabAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition

/**
 * The agent's incentives: today's plan and the history, one tab each.
 */
class IncentiveActivity : BaseActivity() {
    /**
     * Kept as a field so the response callback, which runs after onCreate has returned, can hand
     * the parsed data to the same adapter the pager already shows.
     */
    private lateinit var incentiveTabAdapter: IncentiveTabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incentive)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.incentives_text)
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        val vpIncentive = findViewById<ViewPager>(R.id.vpIncentive)
        incentiveTabAdapter = IncentiveTabAdapter(supportFragmentManager)
        vpIncentive.adapter = incentiveTabAdapter
        findViewById<TabLayout>(R.id.tlIncentive).setupWithViewPager(vpIncentive)
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("date", DateUtils.getInstance().getTodaysDate("yyyy-MM-dd"))
            .build()
        // The two true flags are ResponseResolver's showProgress and cancellable arguments, as its
        // constructors elsewhere name them. Failure does nothing here, so the tabs keep what the
        // empty adapter showed.
        RestClient.getApiInterface(this).getIncentiveData(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                incentiveTabAdapter.notifyDataSetChanged(commonResponse.toResponseModel(IncentiveData::class.java))
            }

            override fun failure(error: APIError<*>) {}
        })
    }
}
