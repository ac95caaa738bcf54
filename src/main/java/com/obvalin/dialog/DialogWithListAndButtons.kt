/*
 * Shows the statuses as single-choice items named by their passive resource strings, with the
 * entry whose value equals currentValue checked, or none when indexOfFirst finds no match and
 * gives -1. Taps only move the local checked index. OK reports the index and its status value only
 * when an entry is chosen and its value differs from currentValue, so pressing OK on the current
 * status is silent; Cancel reports nothing.
 */
package com.obvalin.dialog

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnListItemClickListener

/**
 * A list of task statuses to choose one from, the current one checked.
 */
class DialogWithListAndButtons private constructor(private val activity: Activity) {

    fun show(title: String?, statuses: ArrayList<Constants.TaskStatus>, isCancelable: Boolean, listener: OnListItemClickListener, currentValue: Int) {
        val names = statuses.map { Restring.getString(activity, it.passiveResourceId) }.toTypedArray()
        var checked = statuses.indexOfFirst { it.value == currentValue }
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(isCancelable)
            .setSingleChoiceItems(names, checked) { _, which -> checked = which }
            .setPositiveButton(Restring.getString(activity, R.string.ok_text)) { _, _ ->
                if (checked >= 0 && statuses[checked].value != currentValue) listener.onListItemSelected(checked, statuses[checked].value)
            }
            .setNegativeButton(Restring.getString(activity, R.string.cancel_text), null)
            .show()
    }

    companion object {
        fun with(activity: Activity): DialogWithListAndButtons = DialogWithListAndButtons(activity)
    }
}
