/*
 * Shows the rows of a table-type custom field in a RecyclerView, one item per row. Each non-status
 * column is drawn by TableField, and the status column becomes either the Complete/Cancel buttons
 * or a completed/canceled badge. Tapping a row's button writes "1", "2" or "0" into that row's
 * status cell. In edit mode the change goes only into the activity's subTasks model, which is
 * serialized with Gson into the current custom field's fleet data. Otherwise performSaveAction
 * stores it locally through updateDatabase and RealmOperations or sends it to the server,
 * restoring the old value if the request fails and no caching applies. hitCount counts saves still
 * in flight so getStatus can report pending work.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.R
import com.obvalin.activities.TableItemsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.TableField
import com.obvalin.database.RealmOperations
import com.obvalin.location.LocationUtils
import com.obvalin.model.BodyList
import com.obvalin.model.subtask.Body
import com.obvalin.model.subtask.Head
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class TableItemsAdapter(
    activity: Activity,
    private var bodyList: List<BodyList>,
    private val head: List<Head>,
    private var isEditTask: Boolean
) : RecyclerView.Adapter<TableItemsAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder and used for the Complete and Cancel labels during
     * binding, so it is null until the first view holder is created.
     */
    private var context: Context? = null
    private val TAG: String = TableItemsAdapter::class.java.simpleName
    /**
     * The constructor argument must be a TableItemsActivity, otherwise this cast throws while the
     * adapter is being built.
     */
    private val activity: TableItemsActivity = activity as TableItemsActivity
    /**
     * Last save outcome: UPDATING when a save starts, SUCCESSFUL after a server or local write,
     * FAILED after a rollback; it is only written within this class.
     */
    private var event: Constants.ActionEvent? = null
    /**
     * Saves started minus saves finished. Each performSaveAction call adds one, and exactly one of
     * success, updateDatabase or the non-caching failure branch takes it back.
     */
    private var hitCount = 0
    /**
     * Passed unchanged to every TableField render and replaced only through updateAdapter.
     */
    private var linkedTreeMap: LinkedTreeMap<String, String>? = null

    /**
     * Swaps in the new rows and map but redraws only the item at position, so other visible rows
     * keep their old views until they are rebound.
     */
    fun updateAdapter(bodyList: List<BodyList>, linkedTreeMap: LinkedTreeMap<String, String>?, position: Int) {
        this.bodyList = bodyList
        this.linkedTreeMap = linkedTreeMap
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        return ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_table_item, null))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val bodies = bodyList[position]

        // In edit mode each cell is stamped with the index of the row it belongs to.
        if (isEditTask) {
            for (i in bodies.indices) {
                bodies[i].position = position
            }
        }

        // Holders are recycled, so field views from a previously bound row are cleared before this
        // row's views are added.
        viewHolder.llTableFields.removeAllViews()

        viewHolder.btnComplete.text = Restring.getString(context, R.string.complete)
        viewHolder.btnCancel.text = Restring.getString(context, R.string.cancel)



        // Cells pair with head by index. For example, with head types [text, date, status], cells
        // 0 and 1 become TableField views and cell 2 only drives the buttons. A status value of
        // "1" shows the completed badge, "2" the canceled badge, and anything else the
        // Complete/Cancel pair.
        bodies.forEachIndexed { index, body ->
            if (!Utils.assign(head[index].getType()).equals("status", true)) {
                val fieldView = TableField(activity).render(
                    body,
                    head[index],
                    isEditTask,
                    linkedTreeMap
                )
                viewHolder.llTableFields.addView(fieldView)
            } else {
                if (isEditTask) {
                    when (bodies[index].getVal("")) {
                        "2" -> {
                            viewHolder.linearTaskCompleted.visibility = View.VISIBLE
                            viewHolder.llCompleteCancel.visibility = View.GONE
                            viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                            viewHolder.btnAction.text =
                                Restring.getString(activity, R.string.canceled_text)
                        }

                        "1" -> {
                            viewHolder.linearTaskCompleted.visibility = View.VISIBLE
                            viewHolder.llCompleteCancel.visibility = View.GONE
                            viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background)
                            viewHolder.btnAction.text =
                                Restring.getString(activity, R.string.completed)
                        }

                        else -> {
                            viewHolder.llCompleteCancel.visibility = View.VISIBLE
                            viewHolder.linearTaskCompleted.visibility = View.GONE
                        }
                    }
                } else {
                    // Outside edit mode, a task the activity reports as not editable hides both
                    // controls and shows a badge only when the task is completed, with undo
                    // hidden. An editable task follows the same three-way rule as edit mode.
                    if (!activity.currentTask!!.isEditable(activity.getCurrentTaskCustomField(), isEditTask)) {
                        viewHolder.llCompleteCancel.visibility = View.GONE
                        viewHolder.linearTaskCompleted.visibility = View.GONE
                        if (activity.currentTask!!.isCompleted) {
                            viewHolder.rlUndo.visibility = View.GONE
                            viewHolder.linearTaskCompleted.visibility = View.VISIBLE
                            when (bodies[index].getVal("")) {
                                "2" -> {
                                    viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                                    viewHolder.btnAction.text =
                                        Restring.getString(activity, R.string.canceled_text)
                                }

                                "1" -> {
                                    viewHolder.btnAction.setBackgroundResource(
                                        R.drawable.table_action_completed_button_background
                                    )
                                    viewHolder.btnAction.text =
                                        Restring.getString(activity, R.string.completed)
                                }

                                else -> {
                                    // A completed task whose row is neither completed nor canceled
                                    // shows no status control at all.
                                    viewHolder.linearTaskCompleted.visibility = View.GONE
                                }
                            }
                        }
                    } else {
                        when (bodies[index].getVal("")) {
                            "2" -> {
                                viewHolder.linearTaskCompleted.visibility = View.VISIBLE
                                viewHolder.llCompleteCancel.visibility = View.GONE
                                viewHolder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                                viewHolder.btnAction.text =
                                    Restring.getString(activity, R.string.canceled_text)
                            }

                            "1" -> {
                                viewHolder.linearTaskCompleted.visibility = View.VISIBLE
                                viewHolder.llCompleteCancel.visibility = View.GONE
                                viewHolder.btnAction.setBackgroundResource(
                                    R.drawable.table_action_completed_button_background
                                )
                                viewHolder.btnAction.text =
                                    Restring.getString(activity, R.string.completed)
                            }

                            else -> {
                                viewHolder.llCompleteCancel.visibility = View.VISIBLE
                                viewHolder.linearTaskCompleted.visibility = View.GONE
                            }
                        }
                    }
                }
            }
            // Checked after the status handling for every cell, so any cell flagged editable hides
            // both controls for the whole row whatever the status value is.
            if (bodies[index].isEditable) {
                viewHolder.llCompleteCancel.visibility = View.GONE
                viewHolder.linearTaskCompleted.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return bodyList.size
    }

    /**
     * One holder listens for clicks on Complete, Cancel and undo; the Action button gets no
     * listener here.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val btnComplete: Button = itemView.findViewById(R.id.btnComplete)
        val btnCancel: Button = itemView.findViewById(R.id.btnCancel)
        val btnAction: Button = itemView.findViewById(R.id.btnAction)
        val rlUndo: RelativeLayout = itemView.findViewById(R.id.rlRevert)
        val llTableFields: LinearLayout = itemView.findViewById(R.id.llTablesItems)
        val linearTaskCompleted: LinearLayout = itemView.findViewById(R.id.linearTaskCompleted)
        val llCompleteCancel: LinearLayout = itemView.findViewById(R.id.llCompleteCancel)


        init {
            btnComplete.setOnClickListener(this)
            btnCancel.setOnClickListener(this)
            rlUndo.setOnClickListener(this)
        }

        /**
         * Each button writes its status code into the row's status cell immediately, before any
         * save, so the change is already in the list when the rows are redrawn.
         */
        override fun onClick(v: View) {
            Log.d(TAG, "onClick " + this.adapterPosition + " ")
            val position = this.adapterPosition
            // A tap after a data-set change and before the next layout has no position yet.
            if (position == RecyclerView.NO_POSITION) return
            val body = bodyList[position]
            val statusPosition = getStatusPosition(bodyList!![position])
            // Read before the change so that a failed server call can restore it as currentState.
            val state = body[statusPosition].getVal("")
            val eventParams = Bundle()
            when (v.id) {
                R.id.btnComplete -> {
                    try {
                        eventParams.putString("action", "COMPLETED")
                        bodyList!![position][getStatusPosition(bodyList!![position])].setVal("1")

                        // In edit mode the value is mirrored into the activity's subTasks model
                        // and re-serialized into the custom field's fleet data. The method then
                        // returns, skipping the network save and the analytics event. If that
                        // mirroring throws, control falls through to performSaveAction.
                        if (isEditTask) {
                            try {
                                val myModel = activity.subTasks
                                val myBodies = myModel.getBody()[position]
                                myBodies[getStatusPosition(bodyList!![position])].setVal("1")
                                val customField = activity.getCurrentTaskCustomField()
                                customField!!.setFleet_data(Gson().toJson(myModel))
                                notifyDataSetChanged()
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        performSaveAction(getStatusPosition(bodyList!![position]), position, "1", state)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                R.id.btnCancel -> {
                    try {
                        eventParams.putString("action", "CANCELLED")
                        bodyList!![position][getStatusPosition(bodyList!![position])].setVal("2")
                        if (isEditTask) {
                            try {
                                val myModel = activity.subTasks
                                val myBodies = myModel.getBody()[position]
                                myBodies[getStatusPosition(bodyList!![position])].setVal("2")
                                val customField = activity.getCurrentTaskCustomField()
                                customField!!.setFleet_data(Gson().toJson(myModel))
                                notifyDataSetChanged()
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        performSaveAction(getStatusPosition(bodyList!![position]), position, "2", state)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // Undo resets the status to "0", which binding treats as neither completed nor
                // canceled, so the Complete/Cancel pair comes back.
                R.id.rlRevert -> try {
                    eventParams.putString("action", "INITIAL")
                    bodyList!![position][getStatusPosition(bodyList!![position])].setVal("0")
                    if (isEditTask) {
                        try {
                            val myModel = activity.subTasks
                            val myBodies = myModel.getBody()[position]
                            myBodies[getStatusPosition(bodyList!![position])].setVal("0")
                            val customField = activity.getCurrentTaskCustomField()
                            customField!!.setFleet_data(Gson().toJson(myModel))
                            notifyDataSetChanged()
                            return
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    performSaveAction(getStatusPosition(bodyList!![position]), position, "0", state)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Reached only outside edit mode or after edit-mode mirroring threw; the event records
            // which of the three actions was taken.
            AppManager.getInstance().logFirebaseEvent("custom_field_table_status", eventParams)
            this@TableItemsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * headPosition is the status column and itemPosition the row; value is the new code and
     * currentState the code the cell held before the tap.
     */
    private fun performSaveAction(headPosition: Int, itemPosition: Int, value: String, currentState: String) {

        hitCount++
        event = Constants.ActionEvent.UPDATING
        // When the app decides this task needs caching, the change is written locally and to the
        // Realm sub-task store, and no request is sent.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateDatabase(value, itemPosition, headPosition)
            RealmOperations.updateSubTask(
                activity,
                activity.currentTaskCustomField!!.label,
                activity.currentTask!!.job_id,
                value,
                "" + itemPosition,
                "" + headPosition
            )
            return
        }

        // The server is told which cell changed by row and col, together with the field label, job
        // id and the device's current latitude and longitude.
        val params = CommonParams.Builder()
            .add(
                "access_token",
                Dependencies.getAccessToken(activity)
            )
            .add("custom_field_label", activity.currentTaskCustomField!!.label)
            .add("data", value)
            .add("job_id", activity.currentTask!!.job_id)
            .add("row", itemPosition)
            .add("col", headPosition)
            .add("lat", LocationUtils.getLATITUDE(activity))
            .add("lng", LocationUtils.getLONGITUDE(activity))
            .build()

        RestClient.getApiInterface(activity)
            .updateTableFields(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {

                // On success the value is mirrored into subTasks and the custom field's fleet
                // data. The row already holds the new value from onClick, so no redraw is
                // requested here.
                override fun success(commonResponse: CommonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL
                    try {
                        val myModel = activity.subTasks
                        val myBodies = myModel.getBody()[itemPosition]
                        myBodies[headPosition].setVal(value)
                        val customField = activity.getCurrentTaskCustomField()
                        customField!!.setFleet_data(Gson().toJson(myModel))
                        Log.e(TAG, "performSaveAction: $myModel")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    hitCount--

                }

                override fun failure(error: APIError<*>) {

                    // The status code of the failed request decides whether the change is kept as
                    // a local write or undone.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                        // updateDatabase already releases this request's hit count
                        updateDatabase(value, itemPosition, headPosition)
                        RealmOperations.updateSubTask(
                            activity,
                            activity.currentTaskCustomField!!.label,
                            activity.currentTask!!.job_id,
                            value,
                            "" + itemPosition,
                            "" + headPosition
                        )

                    } else {
                        // Without caching, the row's status cell goes back to its earlier value
                        // and all rows are redrawn. For example, a failed Complete tap on a row at
                        // "0" restores "0" and brings back the Complete/Cancel pair.
                        event = Constants.ActionEvent.FAILED
                        bodyList!![itemPosition][headPosition].setVal(currentState)
                        notifyDataSetChanged()
                        hitCount--
                    }
                }
            })
    }

    /**
     * Applies a status change locally. The value goes into subTasks and the custom field's fleet
     * data, and the pending count drops by one. The updated custom field then replaces the entry
     * with the same label in the current task's field list before the whole task is persisted
     * through Realm.
     */
    fun updateDatabase(value: String, itemPosition: Int, headPosition: Int) {
        event = Constants.ActionEvent.SUCCESSFUL
        val customField = activity.currentTaskCustomField

        try {
            val myModel = activity.subTasks
            val myBodies = myModel.getBody()[itemPosition]
            myBodies[headPosition].setVal(value)
            customField!!.setFleet_data(Gson().toJson(myModel))
            Log.e(TAG, "performSaveAction: $myModel")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Decremented even when the model update above threw, so every started save still brings
        // hitCount back down.
        hitCount--
        val customFieldArrayList = activity.currentTask!!.getFields().getCustom_field()
        for (i in customFieldArrayList.indices) {
            // Only the first entry with a matching label is replaced; if none matches, the list
            // stays as it was.
            if (customFieldArrayList[i]!!.getLabel() == customField!!.getLabel()) {
                customFieldArrayList[i] = customField
                Log.e(TAG, "CustomField Changed")
                break
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.currentTask)
    }

    /**
     * True while at least one save has started and not yet finished.
     */
    fun getStatus(): Boolean {
        return hitCount > 0
    }

    // Index of the "status" column, 0 when there is none
    private fun getStatusPosition(bodies: List<Body>): Int {
        var index = 0
        // Scans head types case-insensitively across as many columns as the row has cells. For
        // example, types [Text, Status, Number] give 1.
        for (i in bodies.indices) {
            if (head[i].getType().equals("status", true)) {
                index = i
                break
            }
        }
        return index

    }
}
