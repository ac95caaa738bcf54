/*
 * Shows the document attachments of one custom field as a horizontal list, where each row gets a
 * name, an icon or rounded thumbnail picked by MIME type, an upload spinner and, when the task is
 * editable, a delete button. On bind, the name and type come from the caption when one is set, and
 * otherwise from the URL. A tap on the thumbnail opens the stored local path through a content URI
 * if the file exists, or the URL in a viewer if not. A delete tap goes through checkDeleteStatus
 * and a confirmation dialog before the listener is asked to remove the entry.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

import java.io.File
import java.net.URL

/**
 * The list belongs to the caller and is read by position on every bind and tap, so the caller must
 * notify this adapter after changing it.
 */
class CustomFieldDocumentAdapter(
    private val customViewListener: CustomViewListener,
    private val mDocumentsList: ArrayList<ImageListItem>,
    private val customField: CustomField
) : RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder>() {
    private val TAG: String = CustomFieldDocumentAdapter::class.java.name
    /**
     * Read once at construction and kept; bind dereferences it with !!, so currentTask must be
     * non-null by then.
     */
    private val task: Task?
    private val activity: Activity
    /**
     * True only when the host is EditTaskActivity; it is passed to isEditable with the custom
     * field to decide whether delete is offered.
     */
    private var isEditTask: Boolean = false

    init {
        // The listener must also be an Activity, or this cast throws; it is used for intents,
        // toasts, snackbars and dialogs.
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
        val tvName: TextView = snapshotView.findViewById(R.id.tvName)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val snapshotView = inflater.inflate(R.layout.horizontal_scroll_document_item, parent, false)
        return ViewHolder(snapshotView)
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int
    ) {
        val adapterPosition = viewHolder.adapterPosition
        val imageListItem = mDocumentsList[adapterPosition]
        val imageUrl = imageListItem.imageUrl
        val name: String
        // Holds a MIME type; starting as "" means an item with neither caption nor URL falls to
        // the placeholder branch below.
        var fileFormat: String? = ""
        viewHolder.rlProgressBar.visibility =
            if (imageListItem.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        // Caption text is stored as "path&&name&&mimeType"
        if (!imageListItem.caption.isNullOrEmpty()) {
            // The caption needs at least three "&&" parts. For example,
            // "/files/a.pdf&&a.pdf&&application/pdf" gives the name "a.pdf" and the type
            // "application/pdf", and the first part is the path used on tap.
            name = imageListItem.caption!!.split("&&".toRegex()).toTypedArray()[1]
            fileFormat = imageListItem.caption!!.split("&&".toRegex()).toTypedArray()[2]
        } else {
            name = ""
            if (!imageListItem.imageUrl.isNullOrEmpty()) {
                fileFormat = imageListItem.imageUrl!!
                // Without a caption, the type comes from the URL's extension; an extension that
                // MimeTypeMap does not know yields null, which matches the else branch.
                fileFormat =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.fileExt(fileFormat))
            }
        }
        Log.e(TAG, name)
        // The name is only written while no upload spinner is showing; it is cleared first, so a
        // recycled holder never keeps the text of an earlier item.
        viewHolder.tvName.text = ""
        if (viewHolder.rlProgressBar.visibility != View.VISIBLE) {
            if (name.isNotEmpty()) {
                viewHolder.tvName.text = name
            } else {
                if (!imageListItem.imageUrl.isNullOrEmpty()) {
                    if (imageListItem.imageUrl!!.contains("/") && imageListItem.imageUrl!!.lastIndexOf(
                            "/"
                        ) > -1
                    ) {
                        // Takes everything after the last slash, e.g. "a/b/file.docx" shows
                        // "file.docx"; a URL without a slash shows no name.
                        val fileName = imageListItem.imageUrl!!.substring(
                            imageListItem.imageUrl!!.lastIndexOf("/") + 1
                        )
                        viewHolder.tvName.text = fileName
                    }
                }
            }
        }
        // The placeholder is set first, so a recycled holder does not keep an earlier picture
        // while a thumbnail loads or when no branch matches.
        viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        // Only JPEG, progressive JPEG and PNG get a thumbnail loaded from imageUrl; the listed
        // office, text, PDF and CSV types get a fixed icon.
        when (fileFormat) {
            "image/jpeg" -> PicassoUtils.loadRoundedImage(
                imageUrl,
                viewHolder.imgSnapshot
            )
            "image/pjpeg" -> PicassoUtils.loadRoundedImage(
                imageUrl,
                viewHolder.imgSnapshot
            )

            "image/png" -> PicassoUtils.loadRoundedImage(imageUrl, viewHolder.imgSnapshot)

            "text/plain" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_txt)

            "application/msword" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_doc)

            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> viewHolder.imgSnapshot.setImageResource(
                R.drawable.ic_doc_docx
            )

            "application/vnd.ms-powerpoint" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt)

            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> viewHolder.imgSnapshot.setImageResource(
                R.drawable.ic_doc_pptx
            )

            "application/vnd.ms-excel" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xls)

            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> viewHolder.imgSnapshot.setImageResource(
                R.drawable.ic_doc_xlsx
            )

            "application/pdf" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf)

            "text/csv", "text/comma-separated-values" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_csv)

            else -> viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        }
        // Reads the item at the adapter position of the tap, as the list may have changed since
        // this bind.
        viewHolder.imgSnapshot.setOnClickListener {
            val position = viewHolder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            try {
                val filePath: String?
                if (mDocumentsList[position].caption != null) {
                    val strings = mDocumentsList[position].caption!!.split("&&".toRegex())
                        .toTypedArray()
                    filePath = strings[0]
                } else {
                    filePath = mDocumentsList[position].imageUrl
                }
                val file = File(filePath)
                // A file still on the device is opened directly, with its MIME type taken from its
                // extension.
                if (file.exists()) {
                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    val target = Intent(Intent.ACTION_VIEW)
                    val mimeType = mimeTypeMap.getMimeTypeFromExtension(Utils.fileExt(filePath))
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            val fileUri = FileProvider.getUriForFile(
                                activity,
                                "co.drivingenjoy.driver.provider",
                                file
                            )
                            target.setDataAndType(fileUri, mimeType)
                        } else {
                            target.setDataAndType(Uri.fromFile(file), mimeType)
                        }
                        activity.startActivity(target)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            activity, "No application to view this type of file.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // URL and toURI reject a malformed or null address with an exception, which is
                    // caught below; no MIME type is set, so the system picks a handler from the
                    // URI alone.
                    val dataUri = Uri.parse(
                        Uri.parse(URL(mDocumentsList[position].imageUrl).toURI().toString()).toString()
                    )
                    val intent = Intent(Intent.ACTION_VIEW, dataUri)
                    activity.startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The delete listener is attached only when editable; otherwise the button is hidden just
        // below, so it cannot be tapped.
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
        return mDocumentsList.size
    }

    /**
     * Deletion is refused while the item's event is anything other than idle, not only while it is
     * uploading.
     */
    private fun checkDeleteStatus(position: Int) {
        if (!mDocumentsList[position].event.isIdle) {
            Utils.snackBar(
                activity,
                Restring.getString(activity, R.string.please_wait_while_uploading_document_text),
                activity.window.decorView,
                2
            )
        } else {
            OptionsDialog.Builder(activity)
                .message(R.string.delete_this_document_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // This call tells the listener which custom field the index belongs to, so
                        // it must come before the delete.
                        customViewListener.setCustomFieldPosition(customField)
                        customViewListener.deleteCustomFieldDocument(position)
                        Log.e(TAG, "Position :: $position")
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                })
                .build().show()
        }
    }
}
