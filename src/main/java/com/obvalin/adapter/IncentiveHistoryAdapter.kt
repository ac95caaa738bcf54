/*
 * Shows one row per weekly incentive report. Each report's creation timestamp is reformatted into
 * a day label and a month-year label, and its task count and incentive amount are written beside
 * them. The list passed to the constructor is the one displayed, and refreshAdapterDataSet changes
 * it in place, so the caller's list changes as well.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.WeeklyReport
import com.obvalin.utility.DateUtils

class IncentiveHistoryAdapter(
        private val mContext: Context,
        private val weeklyReports: ArrayList<WeeklyReport>
) : RecyclerView.Adapter<IncentiveHistoryAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.adapter_incentive_history_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val currentPosition = holder.adapterPosition
        val weeklyReport = weeklyReports[currentPosition]
        // The timestamp is parsed with a pattern whose Z is a quoted literal, so no offset is read
        // from the string; the output pattern dd keeps only the two-digit day of the month, and
        // the next line takes MMM yyyy from the same value.
        holder.dateTV.text = DateUtils.getInstance().parseDateAs(weeklyReport.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd")
        holder.monthTV.text = DateUtils.getInstance().parseDateAs(weeklyReport.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM yyyy")
        holder.tasksCountTV.text = Restring.getString(mContext, R.string.task_nextgoal) + " " + weeklyReport.taskCompletedToday.toString()
        holder.totalIncentiveTV.text = "$" + weeklyReport.incentives.toString()
    }

    override fun getItemCount(): Int {
        return weeklyReports.size
    }

    fun refreshAdapterDataSet(weeklyReports: ArrayList<WeeklyReport>) {
        this.weeklyReports.clear()
        this.weeklyReports.addAll(weeklyReports)
        // All rows are redrawn, since the whole list was replaced rather than single items being
        // changed.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView = itemView.findViewById(R.id.dateTV)
        val tasksCountTV: TextView = itemView.findViewById(R.id.tasksCountTV)
        val totalIncentiveTV: TextView = itemView.findViewById(R.id.totalIncentiveTV)
        val monthTV: TextView = itemView.findViewById(R.id.monthTV)

    }
}
