/*
 * Reads a JobEarningsReport from the extras and adds one "name: value" TextView per formula field:
 * agent fields go into llEarnings and customer fields into llCustomerCharges, and total_fields
 * goes into tvTotal. The rating bar starts at the passed customer_rating and is shown only when
 * is_rating_and_comment_enable is set. The back control, the Continue button and system back all
 * end in performBackAction. It returns the bar's current rating and passes is_next_task_available
 * through unchanged.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.JobEarningsReport
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * What a completed task earns, as the task screen hands it over: the agent's items and total, the
 * customer's charges, and the customer's rating when the task takes one. Leaving hands back the
 * rating and whether the next task is to be opened.
 */
class TaskEarningDetailsActivity : BaseActivity() {
    private lateinit var rbCustomerRating: RatingBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_earning_details)
        // Launching without extras throws here, because of the non-null assertion.
        val extras = intent.extras!!
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.earnings_text)
        findViewById<View>(R.id.llBack).setOnClickListener { performBackAction() }
        findViewById<View>(R.id.btnContinue).setOnClickListener { performBackAction() }
        val report = extras.getParcelable<JobEarningsReport>(JobEarningsReport::class.java.name)
        val llEarnings = findViewById<LinearLayout>(R.id.llEarnings)
        // Without a report, both lists and the total keep their layout contents, but the rating
        // bar is still set up below.
        if (report != null) {
            // Pairing each container with its field list lets one loop fill both sections in
            // order, agent first.
            for ((list, fields) in listOf(llEarnings to report.formula_fields, findViewById<LinearLayout>(R.id.llCustomerCharges) to report.customer_formula_fields))
                for (field in fields) {
                    val row = TextView(this)
                    row.text = "${field.display_name}: ${field.value}"
                    list.addView(row)
                }
            findViewById<TextView>(R.id.tvTotal).text = report.total_fields
        }
        rbCustomerRating = findViewById(R.id.rbCustomerRating)
        // A missing rating reads as 0, and a missing enable flag hides the bar.
        rbCustomerRating.rating = extras.getFloat("customer_rating")
        rbCustomerRating.visibility = if (extras.getBoolean("is_rating_and_comment_enable")) View.VISIBLE else View.GONE
    }

    private fun performBackAction() {
        val bundle = Bundle()
        bundle.putBoolean("is_next_task_available", intent.getBooleanExtra("is_next_task_available", false))
        // The bar is read even when it is hidden, so the caller then gets back the rating it
        // passed in.
        bundle.putFloat("customer_rating", rbCustomerRating.rating)
        setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }
}
