package com.obvalin.customview

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obvalin.activities.CheckListActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TableItemsActivity
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.Task

/**
 * A checklist or table custom field: a row with its label that opens the list (CheckListActivity,
 * request 521) or the table (TableItemsActivity, request 517), which save the items themselves and
 * hand the field back.
 */
class CustomFieldCheckList(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val activity = customViewListener as Activity
    private val row = TextView(activity)
    private var customField: CustomField? = null

    override fun render(customField: CustomField): View {
        this.customField = customField
        customField.setListener(this)
        row.text = customField.getLabelName(activity)
        row.setPadding(16, 24, 16, 24)
        row.setOnClickListener {
            customViewListener.setCustomFieldPosition(this.customField!!)
            val isTable = customField.data_type == "Table"
            val intent = Intent(activity, if (isTable) TableItemsActivity::class.java else CheckListActivity::class.java)
            intent.putExtra(CustomField::class.java.name, this.customField)
            intent.putExtra(Task::class.java.name, customViewListener.currentTask)
            intent.putExtra("is_edit_task", customViewListener is EditTaskActivity)
            activity.startActivityForResult(intent, if (isTable) 517 else 521)
        }
        return row
    }

    /**
     * The field as the list or table screen hands it back.
     */
    fun updateCustomField(customField: CustomField) {
        this.customField!!.fleet_data = customField.fleet_data
        this.customField!!.data = customField.data
    }

    override fun getItemView(): View = row

    override fun getStatus(): Constants.ActionEvent? = Constants.ActionEvent.NONE

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
