/*
 * Fills a fixed list of 24 time labels, one per hour. The adapter holds no data of its own: when a
 * row is bound, its position is turned into an hour and minute count, and
 * DateUtils.getTimeIn12Hours builds the shown text from them.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.utility.DateUtils

class HourViewAdapter(private val activity: Activity) : RecyclerView.Adapter<HourViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.hour_view_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTime.text = interpretTime(position)
    }

    private fun interpretTime(indexPath: Int): String {
        //60 min interval
        val minuteInOnePeriod = 60
        // Position 13 gives 780 minutes, so min is 0 and hour is 13; with a 60-minute step min is
        // always 0 here.
        val value = indexPath * minuteInOnePeriod
        val min = value % 60
        val hour = value / 60
        return DateUtils.getInstance().getTimeIn12Hours(hour, min)
    }

    override fun getItemCount(): Int {
        //one slot per hour of the day
        return 24
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    }
}
