/*
 * Fills a list of 96 quarter-hour time labels for the edit layout, each computed from its row
 * position rather than from stored data. Positions 0 to 95 are multiplied by 15 minutes, and the
 * resulting hour and minute are passed to DateUtils to produce the text.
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

import java.text.SimpleDateFormat
import java.util.Locale

class HourViewAdapterForEdit(private val activity: Activity) : RecyclerView.Adapter<HourViewAdapterForEdit.ViewHolder>() {
    private val sdf = SimpleDateFormat("hh:mm\na", Locale.ENGLISH)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.hour_view_item_edit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTime.text = interpretTime(position)
    }



    private fun interpretTime(indexPath: Int): String {
        //15min min interval
        val minuteInOnePeriod = 15
        // Position 37 gives 555 minutes, so min is 555 % 60 = 15 and hour is 555 / 60 = 9; the
        // last position, 95, gives hour 23 and min 45, so hour never reaches 24.
        val value = indexPath * minuteInOnePeriod
        val min = value % 60
        val hour = value / 60
        return DateUtils.getInstance().getTimeIn12Hours(hour, min)
    }

    override fun getItemCount(): Int {
        //24 hours, 15min min interval
        return 24*4
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    }
}
