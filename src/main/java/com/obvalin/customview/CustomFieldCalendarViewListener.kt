package com.obvalin.customview

import android.app.DatePickerDialog
import android.view.View

/**
 * Opens the date picker of a date field at the field's date; the field is not tappable again
 * until a date is set or the picker is closed.
 */
class CustomFieldCalendarViewListener(private val calendarView: CustomFieldCalendarView) : View.OnClickListener {

    override fun onClick(v: View) {
        calendarView.rootCustomFieldCalendar.isEnabled = false
        val dialog = DatePickerDialog(calendarView.activity!!, calendarView, calendarView.year, calendarView.month, calendarView.day)
        dialog.setOnCancelListener { calendarView.rootCustomFieldCalendar.isEnabled = true }
        dialog.show()
    }
}
