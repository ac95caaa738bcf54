/*
 * Shows the cancel reasons as single-choice items with none checked at first. Each tap records the
 * index and marks only that reason checked on the CancelReason objects themselves, so the caller's
 * list carries the choice too. Submit passes the index and reason text to onItemChecked, or calls
 * onCancel when nothing was picked; Cancel always calls onCancel, and the dialog cannot be
 * dismissed any other way.
 */
package com.obvalin.dialog

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason

/**
 * A list of reasons to choose one from before going on.
 */
class DialogWithListAndRadioButton private constructor(private val activity: Activity) {

    fun show(title: String?, reasons: ArrayList<CancelReason>, listener: OnItemCheckedListener) {
        val texts = reasons.map { it.reason }.toTypedArray()
        var checked = -1
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(false)
            .setSingleChoiceItems(texts, checked) { _, which ->
                checked = which
                reasons.forEachIndexed { i, reason -> reason.setChecked(i == which) }
            }
            .setPositiveButton(Restring.getString(activity, R.string.submit)) { _, _ ->
                if (checked >= 0) listener.onItemChecked(checked, texts[checked]) else listener.onCancel()
            }
            .setNegativeButton(Restring.getString(activity, R.string.cancel_text)) { _, _ -> listener.onCancel() }
            .show()
    }

    companion object {
        fun with(activity: Activity): DialogWithListAndRadioButton = DialogWithListAndRadioButton(activity)
    }
}
