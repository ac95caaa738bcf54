/*
 * Each cell is a recycled TextView showing the day number. A day is marked (black oval, white
 * text) when it is not an extra day and the activity, acting as CalenderListener, reports it
 * selected. Tapping a day unmarks the previously tapped cell, marks this one, and reports the date
 * to the listener. tappedView is the only state. notifyDataSetChanged clears it, so after a redraw
 * the marks come only from isDateSelected.
 */
package com.obvalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.activities.AgentWalletActivity
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo
import java.util.Locale

/**
 * The 42 days of the month calendar: days of other months greyed and not tappable, the screen's
 * chosen day marked, a tapped day marked until the grid is drawn again.
 */
class CalendarAdapter(private val activity: AgentWalletActivity, private val dateInfoList: ArrayList<DateInfo>) : BaseAdapter() {
    private val listener: CalenderListener = activity
    private var tappedView: TextView? = null

    override fun getCount(): Int = dateInfoList.size

    override fun getItem(position: Int): Any = dateInfoList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled cell is reused, so text, background, color and click listener are all set
        // again on every bind.
        val tvDay = (convertView ?: LayoutInflater.from(activity).inflate(R.layout.layout_calendar_day, parent, false)) as TextView
        val dateInfo = dateInfoList[position]
        val dateItem = dateInfo.dateItem
        tvDay.text = dateItem.day.toString()
        mark(tvDay, !dateInfo.isExtra && listener.isDateSelected(dateItem))
        // This grey must come after mark, which would otherwise leave extra days black.
        if (dateInfo.isExtra) tvDay.setTextColor(ContextCompat.getColor(activity, R.color.black_30))
        // Extra days get a null listener, so a recycled cell drops the tap handler it had before.
        tvDay.setOnClickListener(if (dateInfo.isExtra) null else View.OnClickListener {
            tappedView?.let { mark(it, false) }
            mark(tvDay, true)
            tappedView = tvDay
            // The month is printed plus one, so month value 0 appears as 01. Locale.ENGLISH keeps
            // the digits ASCII whatever the device locale is.
            listener.onDateSelected(String.format(Locale.ENGLISH, "%04d-%02d-%02d 00:00:00", dateItem.year, dateItem.month + 1, dateItem.day))
        })
        return tvDay
    }

    override fun notifyDataSetChanged() {
        tappedView = null
        super.notifyDataSetChanged()
    }

    private fun mark(tvDay: TextView, isMarked: Boolean) {
        tvDay.setBackgroundResource(if (isMarked) R.drawable.black_color_oval else 0)
        tvDay.setTextColor(ContextCompat.getColor(activity, if (isMarked) R.color.white else R.color.black))
    }
}
