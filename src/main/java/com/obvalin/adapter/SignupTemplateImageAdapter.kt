/*
 * Shows a horizontal row of image thumbnails for one custom field of the signup template, each
 * with an upload progress overlay and a delete control. Tapping a thumbnail opens a gallery dialog
 * over all items, starting at the tapped one. Deleting first checks that the item is idle, then
 * asks for confirmation, and then tells the VerificationActivity the field's index in the template
 * and the item's position.
 */
package com.obvalin.adapter

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

/**
 * A null customField counts as editable, so the delete control is shown.
 */
class SignupTemplateImageAdapter(
    private val activity: VerificationActivity,
    private val imagesList: ArrayList<ImageListItem>,
    private val customField: CustomField?
) : RecyclerView.Adapter<SignupTemplateImageAdapter.ViewHolder>() {

    init {
        val mDisplayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(mDisplayMetrics)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val view = layoutInflater.inflate(R.layout.horizontal_scroll_image_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val imageListItem = imagesList[position]
        // The thumbnail source comes from imageUrl and serverUrl, as does the gallery in viewImages.
        val imgUrl = Utils.assign(imageListItem.imageUrl, imageListItem.serverUrl)
        vh.rlProgressBar.visibility = if (imageListItem.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        // Every item is loaded as a rounded picture; there is no check on its suffix here.
        PicassoUtils.loadRoundedImage(imgUrl, vh.imgSnapshot)

        vh.imgSnapshot.setOnClickListener {
            // Opens the gallery starting at the tapped item, at its position at tap time. The
            // gallery lists every item's address in list order.
            if (vh.adapterPosition != RecyclerView.NO_POSITION) viewImages(vh.adapterPosition)
        }
        // The delete control's visibility is set on every bind, because holders are reused between
        // items.
        vh.llDeleteImage.visibility = if (customField != null && customField.isReadOnly) View.GONE else View.VISIBLE
        vh.llDeleteImage.setOnClickListener { if (vh.adapterPosition != RecyclerView.NO_POSITION) checkDeleteStatus(vh.adapterPosition) }
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * The views are looked up once per holder and reused on each bind.
     */
    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot = snapshotView.findViewById<ImageView>(R.id.imgSnapshot)
        val rlProgressBar = snapshotView.findViewById<RelativeLayout>(R.id.rlProgress)
        val llDeleteImage = snapshotView.findViewById<LinearLayout>(R.id.llDeleteImage)
    }

    /**
     * The list is built at tap time, so it matches the current items, and position indexes into it
     * directly.
     */
    private fun viewImages(position: Int) {
        val images = ArrayList<String>()
        for (imageListItem in imagesList) {
            images.add(Utils.assign(imageListItem.imageUrl, imageListItem.serverUrl))
        }
        AddImagesDialog.Builder(activity)
            .images(images)
            .title("Images").position(position)
            .build().show()
    }

    /**
     * A busy item cannot be deleted. For example, a message "Uploading..." becomes "Please wait:
     * Uploading is in progress...". Only an idle item reaches the confirmation dialog.
     */
    private fun checkDeleteStatus(position: Int) {
        val imageListItem = imagesList[position]
        if (!imageListItem.event.isIdle) {
            val message = imageListItem.event.getMessage(activity)
            val log = "Please wait: ${message.replace("...", "")} is in progress..."
            Utils.snackBar(activity, log, 2)
        } else {
            showDeleteConfirmationDialog(position)
        }
    }

    private fun showDeleteConfirmationDialog(position: Int) {
        OptionsDialog.Builder(activity)
            .message(R.string.delete_this_image_text)
            .listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    // The field index is set before the delete call, so the activity removes the
                    // image from this field's list.
                    activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField))
                    activity.deleteCustomFieldImage(position)
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
            })
            .build().show()
    }
}
