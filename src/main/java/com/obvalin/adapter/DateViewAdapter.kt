/*
 * Shows a list of DateData entries as one tappable date per row, inflated from date_view_item.
 * Binding needs the hosting Activity to be a ScheduleActivity: its availabilityData edit flag
 * decides whether each date is enabled, and each tap goes to a DateClickListener built with that
 * activity and the row position.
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
import com.obvalin.activities.ScheduleActivity
import com.obvalin.model.availability.DateData

import java.util.ArrayList

class DateViewAdapter(private val activity: Activity, private val arrayListDates: ArrayList<DateData>) : RecyclerView.Adapter<DateViewAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.date_view_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val dateData=arrayListDates[position]
        viewHolder.tvDate.text=dateData.date
        // The cast throws ClassCastException if the adapter was built with any other Activity.
        val availabilityActivity=activity as ScheduleActivity
        // The !! throws if availabilityData is still null when rows bind; a false isEdit leaves
        // the date disabled.
        viewHolder.tvDate.isEnabled=availabilityActivity.availabilityData!!.isEdit
        viewHolder.tvDate.setOnClickListener(DateClickListener(availabilityActivity,position))

    }

    override fun getItemCount(): Int {
        return arrayListDates.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)

    }
}
