/*
 * Shows the image attachments of one custom field as rounded thumbnails, each with an upload
 * spinner and, when the task is editable, a delete button. A tap on a thumbnail opens
 * AddImagesDialog over every image in the list, starting at the tapped one. A delete tap is
 * blocked while the item has any pending event, and is otherwise confirmed in a dialog before the
 * listener removes the image.
 */
package com.obvalin.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

/**
 * The listener must also be an Activity, and its currentTask must be non-null when rows bind; the
 * list is read by position, so the caller must notify the adapter after changing it.
 */
class CustomFieldImageAdapter(
    private val customViewListener: CustomViewListener,
    private val imagesList: ArrayList<ImageListItem>,
    private val customField: CustomField
) : RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder>() {
    private val TAG: String = CustomFieldImageAdapter::class.java.name
    private val task: Task?
    private val activity: Activity
    private var isEditTask: Boolean = false

    init {
        this.activity = customViewListener as Activity
        this.task = customViewListener.currentTask
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
    }

    inner class ViewHolder(snapshotView: View) : RecyclerView.ViewHolder(
        snapshotView
    ) {
        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val snapshotView = inflater.inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(snapshotView)
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int
    ) {
        val imageListItem = imagesList[position]
        // Utils.assign chooses the address from imageUrl and serverUrl, and the thumbnail and the
        // viewer both use it.
        val imageUrl = Utils.assign(
            imageListItem.imageUrl,
            imageListItem.serverUrl
        )
        // The spinner shows only for UPLOADING; other non-idle events still block deletion in
        // checkDeleteStatus.
        viewHolder.rlProgressBar.visibility =
            if (imageListItem.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        PicassoUtils.loadRoundedImage(imageUrl, viewHolder.imgSnapshot)
        // Positions are read at tap time, as the list may have changed since this bind.
        viewHolder.imgSnapshot.setOnClickListener { if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) viewImages(viewHolder.adapterPosition) }
        // The delete listener is installed only when editable, and the button is hidden otherwise.
        if (task!!.isEditable(customField, isEditTask)) {
            viewHolder.llDeleteImage.setOnClickListener {
                if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) checkDeleteStatus(
                    viewHolder.adapterPosition
                )
            }
        }
        viewHolder.llDeleteImage.visibility =
            if (task.isEditable(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * Passes every image with its caption, so the viewer can page through the whole list starting
     * at the tapped position; each image from the same address as its thumbnail.
     */
    private fun viewImages(position: Int) {
        val images: ArrayList<String> = ArrayList()
        val caption: ArrayList<String> = ArrayList()
        // Images and captions are added in list order, so index i in both lists matches item i and
        // the tapped position opens the right image.
        for (imageListItem in imagesList) {
            images.add(Utils.assign(imageListItem.imageUrl, imageListItem.serverUrl))
            caption.add(imageListItem.caption)
        }
        AddImagesDialog.Builder(activity)
            .images(images)
            .caption(caption)
            .title("Images")
            .position(position)
            .build().show()
    }

    private fun checkDeleteStatus(position: Int) {
        if (!imagesList[position].event.isIdle) {
            // The event's own message names the pending work; for example, a message "X..." has
            // its dots removed and becomes "Please wait: X is in progress...".
            var status: String = imagesList[position].event.getMessage(
                activity
            )
            status = status.replace("...", "")
            Utils.snackBar(
                activity,
                "Please wait: $status is in progress...",
                activity.window.decorView,
                2
            )
        } else {
            OptionsDialog.Builder(activity)
                .message(R.string.delete_this_image_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // This call tells the listener which custom field the index belongs to, so
                        // it must come before deleteCustomFieldImage.
                        customViewListener.setCustomFieldPosition(customField)
                        customViewListener.deleteCustomFieldImage(position)
                        Log.e(TAG, "Position :: $position")
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                })
                .build().show()
        }
    }
}
