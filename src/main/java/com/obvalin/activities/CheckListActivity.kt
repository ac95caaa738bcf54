/*
 * Shows the checklist stored in a custom field as a list and hands the field back to the caller on
 * exit. init takes the field, the task and the edit flag from the saved state, or else from the
 * launch extras. It then parses the checklist JSON into items and gives them to CheckListAdapter.
 * On back, the same list object given to the adapter is serialized into the field's data and
 * returned with RESULT_OK. If the adapter's status flag is set, a wait message shows instead and
 * the screen stays. onSaveInstanceState writes the same three keys that init reads.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.adapter.CheckListAdapter
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class CheckListActivity : BaseActivity(), View.OnClickListener {
    private val TAG: String = CheckListActivity::class.java.name
    private val iBack: Int = R.id.llBack
    private var checkListAdapter: CheckListAdapter? = null
    /**
     * This is set only in init, so if neither the saved state nor the extras carry it, the title
     * line in init throws on first access.
     */
    lateinit var currentTaskCustomField: CustomField
        private set
    var currentTask: Task? = null
        private set
    private lateinit var rvCheckList: RecyclerView
    private var checkListItems: ArrayList<CustomFieldCheckListItem>? = null
    private var isEditTask = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_check_list)
        init(savedInstanceState)
    }

    override fun onClick(view: View) {
        if (view.id == iBack) {
            performBackAction()
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        Log.e(TAG, "init")
        // Saved state takes priority over the launch extras, so a recreated screen shows the
        // restored field, not the one it was launched with.
        var bundle = savedInstanceState
        if (bundle == null) {
            bundle = intent.extras
        }
        if (bundle != null) {
            currentTaskCustomField = bundle.getParcelable(CustomField::class.java.name)!!
            currentTask = bundle.getParcelable(Task::class.java.name)
            isEditTask = bundle.getBoolean("is_edit_task")
        }
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        findViewById<View>(iBack).setOnClickListener(this)
        rvCheckList = findViewById(com.obvalin.R.id.rvCheckList)
        rvCheckList.layoutManager = LinearLayoutManager(this)
        setAdapter()
        tvTitle.text = currentTaskCustomField.getLabelName(this)
    }

    fun performBackAction() {
        if (checkListAdapter != null) {
            // While the adapter reports status true, leaving is refused and the user is asked to
            // wait, so the field is not returned mid-update.
            if (checkListAdapter!!.status) {
                Utils.snackBar(
                    this@CheckListActivity,
                    getString(com.obvalin.R.string.please_wait_while_updating_data_text),
                    findViewById(com.obvalin.R.id.rlParent),
                    2
                )
                return
            }
        }
        // The list written here is the one the adapter holds, so whatever the adapter changed in
        // it is what gets saved. If parsing failed, checkListItems is null and Gson writes the
        // JSON null.
        val data = Gson().toJson(checkListItems, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        currentTaskCustomField.data = data
        val intent = Intent()
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        Log.e(TAG, "CustomField Sent: $currentTaskCustomField")
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this@CheckListActivity)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun setAdapter() {
        try {
            checkListItems = getChecklist(currentTaskCustomField)
            // Gson returns null for null or empty JSON text, and in that case no adapter is
            // attached and the list stays blank.
            if (checkListItems != null) {
                checkListAdapter = CheckListAdapter(this, checkListItems!!, isEditTask, currentTaskCustomField)
                rvCheckList.adapter = checkListAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from parsing or adapter creation ends here, including a null field,
            // and it shows a parse message instead of crashing the screen.
            Utils.snackBar(this, getString(com.obvalin.R.string.parse_problem), findViewById(com.obvalin.R.id.rlParent), 0)
        }
    }

    private fun getChecklist(customField: CustomField?): ArrayList<CustomFieldCheckListItem>? {
        val checkListItems: ArrayList<CustomFieldCheckListItem>
        Log.e(TAG, "CustomField: $customField")
        Log.e(TAG, "CustomField Data: " + customField!!.data)
        // A non-empty fleet_data takes precedence, and both null and the empty string fall back to
        // data. For example, with fleet_data = "" and data holding a JSON array, the array in data
        // is parsed.
        checkListItems = if (customField.fleet_data == null) {
            Gson().fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        } else if (customField.fleet_data == "") {
            Gson().fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        } else {
            Gson().fromJson(customField.fleet_data, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        }
        return checkListItems
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys match the ones init reads, so a recreated activity gets back the same field,
        // task and edit flag.
        outState.putParcelable(Task::class.java.name, currentTask)
        outState.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        outState.putBoolean("is_edit_task", isEditTask)
        super.onSaveInstanceState(outState)
    }
}
