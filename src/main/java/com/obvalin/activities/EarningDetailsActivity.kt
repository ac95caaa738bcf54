/*
 * Fills a fixed header from the WeekTask handed in the intent. It then adds one plain text row for
 * each formula field of that task.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.earnings.WeekTask
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * What a task of the earnings list earned, item by item.
 */
class EarningDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earning_details)
        // The caller must put the WeekTask under its class name; without it this line throws.
        val task = intent.getParcelableExtra<WeekTask>(WeekTask::class.java.name)!!
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.earnings_text)
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        findViewById<TextView>(R.id.tvTaskId).text = Restring.getString(this, R.string.id) + " " + task.job_id
        findViewById<TextView>(R.id.tvTimeAndType).text = task.time + " - " + task.job_type
        findViewById<TextView>(R.id.tvtaskDistanceTime).text = task.distance + " - " + task.duration
        // total is shown as given, with no formatting here.
        findViewById<TextView>(R.id.tvMoneyEarned).text = task.total
        val llEarnings = findViewById<LinearLayout>(R.id.llEarnings)
        // Rows follow the list's order as "display_name: value". An empty list leaves only the
        // header.
        for (field in task.formula_fields) {
            val row = TextView(this)
            row.text = "${field.display_name}: ${field.value}"
            llEarnings.addView(row)
        }
    }
}
