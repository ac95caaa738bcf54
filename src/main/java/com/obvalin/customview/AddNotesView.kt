/*
 * Builds one note row from a layout and switches it between typing and read-only. Saving adds a
 * note when the view holds no id and updates it otherwise. Both go through send, which either
 * stores the entry on the task when caching is required or posts it and, on success, hands over to
 * keep. keep writes the text into the task's history entry with the same id and tells the
 * activity. delete posts the removal, then drops the entries and the row. render must run first,
 * as the methods that touch the row or text field use what it sets.
 */
package com.obvalin.customview

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddNoteItem
import com.obvalin.model.TaskHistory
import com.obvalin.utility.DateUtils
import com.obvalin.database.RealmOperations
import com.obvalin.appdata.AppManager
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * One note of a task. A new note is typed and saved; a saved one can be changed or deleted while
 * the task can be worked on. Each change goes to the backend as task history of the view's type.
 */
open class AddNotesView(protected val activity: TaskDetailsActivity) {
    /**
     * Prefix of every type sent and stored, such as "text_added", "text_updated" or
     * "text_deleted"; subclasses can override it, and emptyMessage too.
     */
    protected open val type = "text"
    protected open val emptyMessage = R.string.please_enter_note_value
    /**
     * Null until the backend returns an inserted id or an offline id is made; while it is null,
     * save adds instead of updating.
     */
    private var id: String? = null
    private lateinit var row: View
    private lateinit var etValue: EditText

    open fun render(item: AddNoteItem): View {
        row = LayoutInflater.from(activity).inflate(R.layout.layout_add_note, null)
        etValue = row.findViewById(R.id.etCustomFieldValue)
        id = item.id
        etValue.setText(item.note)
        // A note with no text is a new one and opens for typing; a saved one starts read-only.
        setEditing(item.note.isEmpty())
        Utils.setVisibility(if (item.isEditable) View.VISIBLE else View.GONE, row.findViewById(R.id.tvEdit), row.findViewById(R.id.tvDelete))
        row.findViewById<View>(R.id.tvSave).setOnClickListener { save() }
        row.findViewById<View>(R.id.tvEdit).setOnClickListener { setEditing(true) }
        row.findViewById<View>(R.id.tvDelete).setOnClickListener { delete() }
        return row
    }

    protected fun setEditing(isEditing: Boolean) {
        etValue.isEnabled = isEditing
        row.findViewById<View>(R.id.tvSave).visibility = if (isEditing) View.VISIBLE else View.GONE
    }

    private fun save() {
        val text = Utils.get(etValue)
        // Empty input is refused with the view's emptyMessage, and nothing is sent.
        if (text.isEmpty()) {
            Utils.snackBar(activity, Restring.getString(activity, emptyMessage))
            return
        }
        if (id == null) addNote(AddNoteItem(text)) else send(RestClient.getApiInterface(activity).updateTaskDetail(params("updated", text).add("id", id).build().map), "updated", text)
    }

    /**
     * Sends a new note; once the backend has it, it is saved and shown as such.
     */
    fun addNote(item: AddNoteItem) {
        send(RestClient.getApiInterface(activity).addTaskDetails(params("added", item.note).build().map), "added", item.note)
    }

    private fun params(action: String, text: String) = MultipartParams.Builder()
        .add("access_token", Dependencies.getAccessToken(activity))
        .add("type", "${type}_$action")
        .add("job_id", activity.currentTask!!.job_id)
        .add("text", text)
        .add("lat", LocationUtils.getLATITUDE(activity))
        .add("lng", LocationUtils.getLONGITUDE(activity))

    private fun send(call: retrofit2.Call<CommonResponse>, action: String, text: String) {
        // Offline, the entry is kept on the task under an "offline" id and sent by the next sync.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            // A new note gets "offline" plus a unique id; a saved one gets "offline" in front of
            // its own id.
            id = "offline" + (id ?: Utils.getUniqueId())
            keep(action, text)
            // The task, with its new or changed history entry, is written to the local database.
            RealmOperations.updateRealmDatabase(activity, activity.currentTask)
            return
        }
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // Only a new note takes the inserted id from the response, so keep files the
                // history entry under that id.
                if (id == null) id = commonResponse.toResponseModel(UniversalPojo::class.java)?.insertedID
                keep(action, text)
            }

            // On failure nothing changes: the field stays open with the typed text for another
            // try.
            override fun failure(error: APIError<*>) {}
        })
    }

    private fun keep(action: String, text: String) {
        etValue.setText(text)
        setEditing(false)
        // Finds the history entry by the current id, or creates and appends one if none matches,
        // so an update rewrites its entry instead of adding a second one.
        val history = activity.currentTask!!.task_history.firstOrNull { it.id == id } ?: TaskHistory().also {
            it.id = id
            activity.currentTask!!.task_history.add(it)
        }
        history.type = "${type}_$action"
        history.description = text
        // Every add or update restamps the entry with the current time.
        history.creation_datetime = DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss")
        activity.itemAdded("${type}_$action")
    }

    private fun delete() {
        // Delete has no offline path: it always posts to the backend, and the row stays until that
        // succeeds.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(activity))
            .add("type", "${type}_deleted")
            .add("job_id", activity.currentTask!!.job_id)
            .add("id", id)
            .build()
        RestClient.getApiInterface(activity).deleteTaskDetail(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // All history entries with this id are dropped before the row leaves the screen.
                activity.currentTask!!.task_history.removeAll { it.id == id }
                remove(row)
                activity.itemAdded("${type}_deleted")
            }

            override fun failure(error: APIError<*>) {}
        })
    }

    /**
     * Subclasses can take the row out of a different container.
     */
    protected open fun remove(row: View) {
        activity.removeNotes(row)
    }
}
