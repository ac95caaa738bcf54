/*
 * Builds a non-cancelable message that lists required fields: the Builder collects a message and
 * item and sub-item pairs, and build turns them into one plain text. Items follow the message on
 * new lines behind itemBullet, sub-items on indented lines behind subItemBullet. init reads the
 * bullets and items once, so every Builder call must come before build. OK hands the listener a
 * null backpack.
 */
package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * Lists what must be filled in before a task can change its status, as bullet items with their
 * sub-items under a message.
 */
class TaskMandatoryFieldsDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var message: String? = null
    /**
     * Kept in insertion order, which is the order shown.
     */
    private val items = ArrayList<Pair<String, Array<String>>>()
    private var itemBullet = '•'
    private var subItemBullet = '-'
    private var mDialog: androidx.appcompat.app.AlertDialog? = null

    private fun init(): TaskMandatoryFieldsDialog {
        // With message "Fill in:", item "Signature" and sub-item "Customer", the lines are "Fill
        // in:", "• Signature" and "    - Customer"; a null message leaves the text starting with a
        // line break.
        val text = StringBuilder(message ?: "")
        for ((item, subItems) in items) {
            text.append("\n").append(itemBullet).append(' ').append(item)
            for (subItem in subItems) text.append("\n    ").append(subItemBullet).append(' ').append(subItem)
        }
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            .setMessage(text.toString())
            .setCancelable(false)
            .setPositiveButton(Restring.getString(activity, R.string.ok_text)) { _, _ -> listener?.performPostAlertAction(null) }
            .create()
        return this
    }

    fun show() {
        if (activity?.isFinishing == false) mDialog?.show()
    }

    interface Listener {
        fun performPostAlertAction(backpack: Bundle?)
    }

    class Builder(activity: Activity) {
        private val mandatoryFieldsDialog = TaskMandatoryFieldsDialog()

        init {
            mandatoryFieldsDialog.activity = activity
        }

        fun message(message: String?): Builder {
            mandatoryFieldsDialog.message = message
            return this
        }

        /**
         * An item added without sub-items takes a single line.
         */
        fun add(item: String): Builder {
            return add(item, arrayOf())
        }

        fun add(item: String, subItems: Array<String>): Builder {
            mandatoryFieldsDialog.items.add(Pair(item, subItems))
            return this
        }

        fun add(item: String, subItems: Array<String>, listener: View.OnClickListener): Builder {
            return add(item, subItems)
        }

        fun itemBullet(bullet: Char): Builder {
            mandatoryFieldsDialog.itemBullet = bullet
            return this
        }

        fun subItemBullet(bullet: Char): Builder {
            mandatoryFieldsDialog.subItemBullet = bullet
            return this
        }

        fun listener(listener: Listener?): Builder {
            mandatoryFieldsDialog.listener = listener
            return this
        }

        fun build(): TaskMandatoryFieldsDialog {
            return mandatoryFieldsDialog.init()
        }
    }
}
