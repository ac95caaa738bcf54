/*
 * Shows a task's attached images as a horizontal row of rounded thumbnails. Each thumbnail has an
 * upload spinner and, when the task is not completed, a delete control. Tapping a thumbnail opens
 * a viewer of all images and captions, starting at the tapped one. Deleting goes through
 * checkDeleteStatus, which refuses while any image is busy or has an empty id, then a confirmation
 * dialog, then deleteImage. deleteImage edits imagesList and the activity's currentTask history in
 * place. It then records the deletion locally through RealmOperations when the task needs caching,
 * or sends it to the server otherwise.
 */
package com.obvalin.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddImageItem
import com.obvalin.model.TaskHistory
import com.obvalin.retrofit2.ApiInterface
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils
import java.util.ArrayList

/**
 * imagesList is held by reference, so removals made by deleteImage are visible to whoever passed
 * the list in.
 */
class AddedImagesAdapter(val activity: TaskDetailsActivity, private val imagesList: ArrayList<AddImageItem>)
    : RecyclerView.Adapter<AddedImagesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val addImageItem = imagesList[position]
        val imageUrl = addImageItem.image
        // The spinner shows only while the item's event is UPLOADING, and every other event hides
        // it.
        viewHolder.rlProgressBar.visibility = if (addImageItem.event == Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        PicassoUtils.loadRoundedImage(imageUrl, viewHolder.imgSnapshot)
        // Positions are read at tap time, as a deletion shifts the rows after it.
        viewHolder.imgSnapshot.setOnClickListener {
            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) viewImages(viewHolder.adapterPosition)
        }
        // With a null currentTask the delete control is left untouched. A completed task gets no
        // delete listener and a hidden delete control.
        if (activity.currentTask != null) {
            if (!activity.currentTask!!.isCompleted) {
                viewHolder.llDeleteImage.setOnClickListener {
                    if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) checkDeleteStatus(viewHolder.adapterPosition)
                }
            }
            viewHolder.llDeleteImage.visibility = if (activity.currentTask!!.isCompleted) View.GONE else View.VISIBLE
        }
    }

    /**
     * Deleting is allowed only when every image is idle and has a non-empty id. The first image
     * that fails this check shows its event's message and stops the attempt. Example: with three
     * images and the second still uploading, a snackbar names that upload and no dialog opens.
     */
    private fun checkDeleteStatus(position: Int) {
        try {
            // Fetched before the checks, so an out-of-range position throws here and ends in the
            // catch's snackbar.
            val itemUpload = imagesList[position]
            for (item in imagesList) {
                if (item.event.isIdle && !item.id.equals("", ignoreCase = true)) {

                } else {
                    // Any "..." is removed from the event message so the sentence ends with the
                    // single ellipsis appended here.
                    val message: String = "Please wait: " + item.event.getMessage(activity).replace("...", "") + " is in progress..."
                    Utils.snackBar(activity, message, activity.window.decorView, 2)
                    return
                }
            }
            val deleteImageDialog = OptionsDialog.Builder(activity).message(R.string.delete_this_image_text).listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, bundle: Bundle?) {
                    // The item is marked DELETING before deleteImage runs, using the position
                    // captured when the delete was tapped.
                    itemUpload.event = Constants.ActionEvent.DELETING
                    deleteImage(position)
                }

                override fun performNegativeAction(purpose: Int, bundle: Bundle?) {}
            }).build()
            deleteImageDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
            val message: String = Restring.getString(activity, R.string.please_wait_while_image_is_uploading) + "..."
            Utils.snackBar(activity, message, activity.window.decorView, 2)
            activity.currentTask!!.task_history.add(TaskHistory())
        }
    }

    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * Builds parallel image and caption lists in list order, so the position passed to the viewer
     * selects the tapped image.
     */
    private fun viewImages(position: Int) {
        val images = ArrayList<String>()
        val captions = ArrayList<String>()
        for (item in imagesList) {
            images.add(item.image)
            captions.add(item.caption)
        }
        val dialog = AddImagesDialog.Builder(activity).images(images).caption(captions).title("Images").position(position).build()
        dialog.show()
    }

    /**
     * Removes the item from imagesList and the first history entry of type "image_added" with the
     * same id. It then branches on whether the task must be cached.
     */
    private fun deleteImage(position: Int) {
        try {
            val deletedImageItem = imagesList[position]
            val image = deletedImageItem.image
            imagesList.removeAt(position)
            val taskHistoryList = activity.currentTask!!.task_history
            // Drop the matching "image_added" entry from the task history
            for (index in taskHistoryList.indices) {
                val taskHistory = taskHistoryList[index]
                if (taskHistory.type == "image_added" && taskHistory.id == deletedImageItem.id) {
                    taskHistoryList.removeAt(index)
                    break
                }
            }
            val imageId = Utils.assign(deletedImageItem.id)
            // Cached tasks save the updated task and record the deletion through RealmOperations.
            // Other tasks notify the activity and post the deletion with the current latitude and
            // longitude.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                RealmOperations.updateRealmDatabase(activity, activity.currentTask)
                Log.e(TAG, image + "   " + activity.currentTask!!.job_id + " " + imageId)
                RealmOperations.deleteImage(activity, image, null, "image_deleted", activity.currentTask!!.job_id, imageId)
            } else {
                activity.itemAdded("image_deleted")
                val deleteImageParams = CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("type", "image_deleted")
                        .add("job_id", activity.currentTask!!.job_id)
                        .add("id", imageId)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .build()
                val apiInterface: ApiInterface = RestClient.getApiInterface(activity)
                // The request runs asynchronously, and its outcome is handled by
                // DeleteImageCallback, which receives this adapter and the removed item.
                apiInterface.deleteTaskDetail(deleteImageParams.map).enqueue(DeleteImageCallback(this, deletedImageItem, activity, false, true))
            }
        } catch (e: Exception) {
            // Any failure here, such as a null currentTask, shows the please-wait-while-uploading
            // message.
            e.printStackTrace()
            val message: String = Restring.getString(activity, R.string.please_wait_while_image_is_uploading) + "..."
            Utils.snackBar(activity, message, activity.window.decorView, 2)
        }

    }

    companion object {
        private val TAG = AddedImagesAdapter::class.java.simpleName
    }

}
