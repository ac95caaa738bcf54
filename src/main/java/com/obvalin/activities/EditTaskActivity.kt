/*
 * Takes the task for the intent's job_id from appManager and adds one view per shown custom field,
 * picked by its data_type. Views reach this screen as a CustomViewListener: they read the task
 * through getCurrentTask and report the field in use through setCustomFieldPosition.
 * onActivityResult uses that field to pass a checklist or table result back. saveTask walks the
 * same shown fields, builds one JSON object each, sends them with the job_id and returns the
 * job_id on success.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldConditionalView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Edits the typed and chosen custom fields of the task screen's task (the views keep each change
 * on the field while they are hosted here); Save sends them all and hands back RESULT_OK. Scans,
 * pictures, files and recordings are taken on the task screen.
 */
class EditTaskActivity : BaseActivity(), CustomViewListener {
    /**
     * Set once in onCreate and read with !!, so appManager must hold a task for the job_id before
     * this screen opens.
     */
    private var currentTask: Task? = null
    /**
     * The field last reported by a view. It is null until one is, and a checklist or table result
     * is then dropped.
     */
    private var selectedCustomField: CustomField? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_task)
        currentTask = getAppManager().getCurrentTask(this, intent.getStringExtra("job_id"))
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.edit_task_menu)
            .replace(getString(R.string.task_en), getAppManager().callTaskas(this))
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        findViewById<View>(R.id.btnSave).setOnClickListener { saveTask() }
        val llCustomFields = findViewById<LinearLayout>(R.id.llCustomFields)
        // Missing fields or custom fields give no views. Hidden fields are skipped here and in
        // saveTask alike.
        for (customField in currentTask!!.fields?.custom_field.orEmpty()) {
            if (!customField.isShow) continue
            // Text-like types share one view, Checklist and Table share the checklist view, and
            // every date variant uses the calendar view. Any other type gets no view, yet saveTask
            // still sends it if it is shown.
            val view: View? = when (customField.data_type) {
                "Telephone", "Number", "URL", "Text", "Email" -> CustomFieldTextView(this).render(customField)
                "Checklist", "Table" -> CustomFieldCheckList(this).render(customField)
                "Dropdown" -> CustomFieldDropDownView(this).render(customField)
                "Date", "Datetime-Past", "Date-Past", "Date-Today", "Datetime-Future", "Date-Future", "Date-Time" -> CustomFieldCalendarView(this).render(customField)
                "Checkbox" -> CustomFieldCheckBox(this).render(customField)
                "Conditional-Dropdown", "Conditional-Checkbox" -> CustomFieldConditionalView(this).render(customField)
                else -> null
            }
            if (view != null) llCustomFields.addView(view)
        }
    }

    /**
     * Sends every shown field's value, under its label as the task screen sends them.
     */
    private fun saveTask() {
        val customFields = JSONArray()
        for (customField in currentTask!!.fields?.custom_field.orEmpty()) {
            if (!customField.isShow) continue
            val field = JSONObject()
            // The value handed over is Utils.assign applied to updatedValue and to Utils.assign of
            // fleet_data and data, in that order.
            customField.getParamsAccordingToLevel(field, Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data)))
            customFields.put(field)
        }
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_id", currentTask!!.job_id)
            .add("custom_fields", customFields)
            .build()
        RestClient.getApiInterface(this).editTask(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // The job_id goes back with RESULT_OK before the screen closes. On failure the
                // screen stays open.
                setResult(Activity.RESULT_OK, Intent().putExtra("job_id", currentTask!!.job_id))
                Transition.exit(this@EditTaskActivity)
            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    /**
     * The checklist (521) and table (517) screens hand their field back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from 517 or 521 goes on. Such a result must carry the field under
        // CustomField's class name, or the next line throws.
        if (resultCode != Activity.RESULT_OK || (requestCode != 517 && requestCode != 521)) return
        val customField = data!!.getParcelableExtra<Parcelable>(CustomField::class.java.name) as CustomField
        (selectedCustomField?.view as? CustomFieldCheckList)?.updateCustomField(customField)
    }

    /**
     * Views read the task through this, the same object saveTask sends.
     */
    override fun getCurrentTask(): Task? = currentTask

    override fun setCustomFieldPosition(customFieldViewPosition: CustomField) {
        selectedCustomField = customFieldViewPosition
    }

    /**
     * The message is shown and the screen closes without setting a result, so the opener gets the
     * default RESULT_CANCELED.
     */
    override fun onTaskDeleted(message: String?) {
        Utils.snackBar(this, message)
        Transition.exit(this)
    }

    /**
     * This and the callbacks below are empty, so a view calling them for those actions has no
     * effect on this screen.
     */
    override fun setBarcodeRequestCode(barcodeRequestCode: Int) {
    }

    override fun setBarcodeView(view: View) {
    }

    override fun scanBarcodePopup(message: String) {
    }

    override fun deleteCustomFieldImage(position: Int) {
    }

    override fun deleteCustomFieldDocument(position: Int) {
    }

    override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
    }

    override fun decreaseHitCount(uniqueId: String) {
    }

    override fun stopPlayer() {
    }

    override fun openAddCaptionsActivity(image: String, requestCode: Int) {
    }
}
