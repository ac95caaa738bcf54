/*
 * Wraps a TimePickerDialog in a DialogFragment. The setters must run before the dialog is created,
 * since onCreateDialog reads the values then. Unset values give 00:00, 12-hour format and no
 * listener. The values are not saved, so a fragment recreated by the system falls back to those
 * defaults.
 */
package com.obvalin.fragment.picker

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Picks a time of day, in the fleet's 12- or 24-hour format.
 */
class TimePickerFragment : DialogFragment() {
    private var is24Format = false
    private var listener: TimePickerDialog.OnTimeSetListener? = null
    private var hour = 0
    private var minute = 0

    fun setIs24Format(is24Format: Boolean) {
        this.is24Format = is24Format
    }

    fun setListener(listener: TimePickerDialog.OnTimeSetListener) {
        this.listener = listener
    }

    fun setHour(hour: Int) {
        this.hour = hour
    }

    fun setMinute(minute: Int) {
        this.minute = minute
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireActivity(), listener, hour, minute, is24Format)
}
