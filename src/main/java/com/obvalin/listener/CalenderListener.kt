package com.obvalin.listener

import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks

/**
 * What the month calendar asks of its screen: the day tapped, whether a day is the chosen one,
 * and the month's tasks.
 */
interface CalenderListener {
    fun onDateSelected(date: String)

    fun isDateSelected(dateItem: DateItem): Boolean

    fun updateCalender(dateTasks: DateTasks)
}
