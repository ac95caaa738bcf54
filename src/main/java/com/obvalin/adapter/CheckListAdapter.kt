/*
 * Shows the checklist items of one custom field as checkboxes and saves the whole list each time a
 * box is tapped. A tap flips the item's check flag, turns all items into JSON and takes one of
 * three paths. An edit task only writes the value into the activity's current custom field. A task
 * that needs caching stores it locally through updateDatabase. Any other task sends it to the
 * server and undoes the tap if the call fails. hitCount counts taps whose save has not finished,
 * and status reports whether any are still pending.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.CheckListActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log

class CheckListAdapter(
    activity: Activity,
    checkListItems: java.util.ArrayList<CustomFieldCheckListItem>,
    isEditTask: Boolean,
    customField: CustomField
) : RecyclerView.Adapter<CheckListAdapter.ViewHolder>() {
    private val TAG: String = CheckListAdapter::class.java.simpleName
    private val checkListItems: ArrayList<CustomFieldCheckListItem>
    private val isEditTask: Boolean
    private val customField: CustomField
    private val activity: CheckListActivity
    /**
     * Stage of the last save: UPDATING while a server call is out, SUCCESSFUL once a value has
     * been stored.
     */
    private var event: Constants.ActionEvent? = null
    /**
     * Rises on every tap and falls when that tap's save finishes; the edit-task path resets it to
     * zero instead. Example: two quick taps on an online task give 2, the first success leaves 1,
     * and status stays true until the second call returns.
     */
    private var hitCount = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_checklist_item, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val checkListItem: CustomFieldCheckListItem = checkListItems.get(position)
        viewHolder.cbCheckListItem.text = checkListItem.value
        viewHolder.cbCheckListItem.isChecked = checkListItem.check
        Log.i("getCheck", "==" + position + " " + checkListItem.check)
        // Enabled only when the current task allows editing this field; currentTask must already
        // be set on the activity or the !! throws.
        viewHolder.cbCheckListItem.isEnabled =
            activity.currentTask!!.isEditable(customField, isEditTask)
        // A new listener is set on each bind so it captures the item this row shows now, not the
        // one a recycled holder showed before.
        viewHolder.cbCheckListItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked)
                hitCount++
                checkListItem.setCheck(viewHolder.cbCheckListItem.isChecked.toString())
                performSaveAction(
                    view,
                    viewHolder.pbCheckList,
                    viewHolder.cbCheckListItem,
                    checkListItem
                )
            }
        })
    }

    override fun getItemCount(): Int {
        return checkListItems.size
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val cbCheckListItem: AppCompatCheckBox
        val pbCheckList: ProgressBar

        init {
            cbCheckListItem = itemView.findViewById(R.id.cbCheckListItem)
            pbCheckList = itemView.findViewById(R.id.pbCheckList)
        }
    }

    private fun performSaveAction(
        view: View,
        progressBar: ProgressBar,
        cbCheckListItem: AppCompatCheckBox,
        checkListItem: CustomFieldCheckListItem
    ) {
        // The whole list is serialized, so every save carries the state of all checkboxes in this
        // field.
        val updatedValue: String = Gson().toJson(
            checkListItems,
            object : TypeToken<List<CustomFieldCheckListItem?>?>() {}.type
        )
        Log.e(TAG, "performSaveAction: $updatedValue")
        // Edit tasks keep the value in memory on the activity's custom field only, and all pending
        // taps are cleared at once.
        if (isEditTask) {
            event = Constants.ActionEvent.SUCCESSFUL
            activity.currentTaskCustomField.fleet_data = updatedValue
            activity.currentTaskCustomField.updatedValue = updatedValue
            activity.currentTaskCustomField.needsUpdate = false
            hitCount = 0
        } else if (AppManager.getInstance()
                .isCachingRequiredForTask(activity)
        ) {
            updateDatabase(updatedValue)
        } else {
            // The tapped checkbox stays disabled with the spinner showing until the call returns,
            // so this row cannot start a second request meanwhile.
            event = Constants.ActionEvent.UPDATING
            progressBar.visibility = View.VISIBLE
            view.isEnabled = false
            val commonParams: CommonParamJson.Builder = CommonParamJson.Builder()
            val paramsBuilder: CommonParamJson.Builder =
                customField.getParamsAccordingToLevel(commonParams, updatedValue)
            paramsBuilder.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", activity.currentTask!!.job_id)
                .add(
                    "lat",
                    LocationUtils.getLATITUDE(activity)
                )
                .add(
                    "lng",
                    LocationUtils.getLONGITUDE(activity)
                )
            RestClient.getApiInterface(activity).updateCustomFields(paramsBuilder.build().getMap())
                .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        event = Constants.ActionEvent.SUCCESSFUL
                        activity.currentTaskCustomField.fleet_data = updatedValue
                        activity.currentTaskCustomField.updatedValue = updatedValue
                        activity.currentTaskCustomField.needsUpdate = false
                        // Releases this tap from the pending count before the task is passed to
                        // RealmOperations.updateTaskIfExist.
                        hitCount--
                        progressBar.visibility = View.GONE
                        view.isEnabled = true
                        RealmOperations.updateTaskIfExist(
                            activity,
                            activity.currentTask
                        )
                    }

                    override fun failure(error: APIError<*>) {
                        progressBar.visibility = View.GONE
                        view.isEnabled = true
                        if (AppManager.getInstance()
                                .isCachingRequiredForTask(activity) && Codes.StatusCode.get(error.statusCode) == Codes.StatusCode.NETWORK_ERROR
                        ) {
                            // A network error on a task that needs caching is treated as a local
                            // save rather than a failure, so the tap is kept; updateDatabase
                            // releases this save's hitCount.
                            updateDatabase(updatedValue)
                        } else {
                            // Any other failure undoes the tap: the item flag and the checkbox
                            // both flip from the same current state, so they stay in agreement.
                            hitCount--
                            checkListItem.setCheck((!cbCheckListItem.isChecked).toString())
                            cbCheckListItem.isChecked = !cbCheckListItem.isChecked
                        }
                    }
                })
        }
    }

    val status: Boolean
        get() = hitCount > 0

    /**
     * Stores the value on the current custom field, flags it for later sync with a local
     * timestamp, copies the field into the current task and persists that task to Realm.
     */
    private fun updateDatabase(updatedValue: String) {
        //do local database changes
        event = Constants.ActionEvent.SUCCESSFUL
        activity.currentTaskCustomField.fleet_data = updatedValue
        activity.currentTaskCustomField.updatedValue = updatedValue
        activity.currentTaskCustomField.needsUpdate = false
        activity.currentTaskCustomField.needsSync = true
        activity.currentTaskCustomField.updatedTimestamp =
            DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss")
        hitCount--
        val customFields: MutableList<CustomField> =
            activity.currentTask!!.fields.custom_field
        // Fields are matched by label and only the first match is replaced; with no match the task
        // is still saved unchanged.
        for (i in customFields.indices) {
            if (customFields[i].label.equals(activity.currentTaskCustomField.label)) {
                customFields[i] = activity.currentTaskCustomField
                Log.e(TAG, "CustomField Changed")
                break
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.currentTask)
    }

    init {
        // The cast throws for any other activity type, and currentTask and currentTaskCustomField
        // are read from CheckListActivity.
        this.activity = activity as CheckListActivity
        this.checkListItems = checkListItems
        this.isEditTask = isEditTask
        this.customField = customField
    }
}
