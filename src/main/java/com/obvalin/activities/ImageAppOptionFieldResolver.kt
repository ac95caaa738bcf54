/*
 * Handles the server reply to uploading one image optional field of the current task. On success
 * the matching addImageItems entry gets the server id and the uploaded event, and its task_history
 * entry is rebuilt from it. On failure the upload is either cached, or rolled back from both lists
 * with a snackbar. A failure body that marks the job as removed then goes to onTaskDeleted.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * Callback for uploading one image optional field; position indexes addImageItems and
 * historyPosition indexes the current task's task_history when the request is sent. Both are
 * found again from the history entry when the response arrives, as another upload's rollback may
 * have shifted both lists.
 */
internal class ImageAppOptionFieldResolver(
    private val taskDetailsActivity: TaskDetailsActivity,
    position: Int,
    historyPosition: Int,
    private val path: String,
    private val caption: String,
    activity: Activity?,
    isProgressShowing: Boolean?,
    isErrorDialogueShowing: Boolean?
) : ResponseResolver<CommonResponse>(activity, isProgressShowing, isErrorDialogueShowing) {
    /**
     * The history entry is taken once, at construction, so historyPosition must be valid then;
     * every later lookup uses this object instead of the original indexes.
     */
    private val history = taskDetailsActivity.currentTask!!.task_history[historyPosition]
    private val position get() = taskDetailsActivity.imagePositionOf(history)
    /**
     * Recomputed on every read, and it gives -1 once the entry is no longer in task_history.
     */
    private val historyPosition get() = taskDetailsActivity.currentTask!!.task_history.indexOf(history)

    override fun success(commonResponse: CommonResponse) {
        val universalPojo: UniversalPojo = commonResponse.toResponseModel(UniversalPojo::class.java)!!
        taskDetailsActivity.addImageItems[position].id = universalPojo.insertedID
        taskDetailsActivity.addImageItems[position].event =
            Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        // Replaces the history entry in place with one built from the updated item, so the stored
        // task carries the inserted id and the uploaded event.
        taskDetailsActivity.currentTask!!.task_history[historyPosition] = taskDetailsActivity.addImageItems[position].toTaskHistory()
        taskDetailsActivity.addImagesAdapter?.notifyDataSetChanged()
        taskDetailsActivity.itemAdded("image_added")
        taskDetailsActivity.reloadRelatedTask = true
        taskDetailsActivity.appManager.currentTask = taskDetailsActivity.currentTask
    }

    override fun failure(error: APIError<*>) {
        // Any Exception thrown by the lookups or removals is printed and swallowed, so this
        // callback does not rethrow it.
        try {
            if (taskDetailsActivity.appManager.isCachingRequiredForTask(
                    taskDetailsActivity, error.statusCode
                )
            ) {
                // Both indexes are read fresh here, after any shifts caused by earlier rollbacks.
                taskDetailsActivity.cacheImageAppOptionalField(
                    position,
                    historyPosition,
                    path, caption
                )
            } else {
                Utils.snackBar(
                    taskDetailsActivity, Restring.getString(taskDetailsActivity, R.string.failed_to_upload_image),
                    taskDetailsActivity.window.decorView.findViewById(android.R.id.content), 2
                )
                // Removes the list item before the history entry; both removals shift later
                // indexes, which other pending uploads look up again.
                taskDetailsActivity.addImageItems.removeAt(position)
                taskDetailsActivity.addImagesAdapter?.notifyDataSetChanged()
                taskDetailsActivity.itemAdded("image_deleted")
                taskDetailsActivity.currentTask!!.task_history.removeAt(historyPosition)
            }
            // The job-removed check runs on both the cached path and the rollback path.
            val universalPojo = error.toResponseModel(UniversalPojo::class.java)
            if (null != universalPojo && universalPojo.isJobRemoved) {
                taskDetailsActivity.onTaskDeleted(error.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
