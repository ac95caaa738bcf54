/*
 * Shows a horizontal row of document attachments for one custom field of the signup template. Each
 * item is drawn as a picture thumbnail or a file-type icon, with its file name below. Tapping an
 * item opens it in another app: a file on the device goes through a content or file URI, and any
 * other value is treated as a web address. The delete control is hidden for a read-only field;
 * otherwise it checks that the item is idle and asks for confirmation before the
 * VerificationActivity is told which field and item to remove. The item list is shared with the
 * caller and is changed in place by refreshAdapterDataSet.
 */
package com.obvalin.adapter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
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
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

/**
 * A null customField counts as editable, so the delete control is shown.
 */
class SignupTemplateDocumentAdapter(
    private val activity: VerificationActivity,
    private val imagesList: ArrayList<ImageListItem>,
    private val customField: CustomField?
) : RecyclerView.Adapter<SignupTemplateDocumentAdapter.ViewHolder>() {
    private val TAG = SignupTemplateDocumentAdapter::class.java.name

    init {
        val mDisplayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(mDisplayMetrics)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val view = layoutInflater.inflate(R.layout.horizontal_scroll_document_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // bind different types documents
        val imageListItem = imagesList[vh.adapterPosition]
        // doc decides both the icon and what a tap opens. The suffix match is case-sensitive, so
        // "scan.PDF" matches no branch and keeps the placeholder.
        val doc = Utils.assign(imageListItem.imageUrl, imageListItem.serverUrl)
        // progressBar
        vh.rlProgressBar.visibility = if (imageListItem.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        // default placeholder, replaced below according to the document type
        vh.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        when {
            // Only these three suffixes are loaded as pictures; every other known suffix gets a
            // fixed icon.
            doc.endsWith(".jpeg") || doc.endsWith(".jpg") || doc.endsWith(".png") -> {
                PicassoUtils.loadRoundedImage(doc, vh.imgSnapshot)
            }
            doc.endsWith(".pdf") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf)
            }
            doc.endsWith(".csv") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_csv)
            }
            // Testing ".doc" before ".docx" is harmless, because "a.docx" does not end with
            // ".doc"; the same holds for ppt/pptx and xls/xlsx.
            doc.endsWith(".doc") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_doc)
            }
            doc.endsWith(".docx") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_docx)
            }
            doc.endsWith(".ppt") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt)
            }
            doc.endsWith(".pptx") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_pptx)
            }
            doc.endsWith(".xls") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_xls)
            }
            doc.endsWith(".xlsx") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_xlsx)
            }
            doc.endsWith(".txt") -> {
                vh.imgSnapshot.setImageResource(R.drawable.ic_doc_txt)
            }
            else -> {
                // An unknown suffix, such as ".zip", keeps the placeholder.
                vh.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
            }
        }
        // The shown name is everything after the last slash, e.g. "/sdcard/a/id.pdf" gives
        // "id.pdf". A value with no slash shows no name.
        if (doc.isNotEmpty() && doc.contains("/")) {
            val name = doc.substring(doc.lastIndexOf("/") + 1)
            Log.e(TAG, name)
            vh.tvName.text = name
        } else {
            vh.tvName.text = ""
        }
        // The listener keeps the doc value from this bind, so a tap opens what was shown at bind
        // time.
        vh.imgSnapshot.setOnClickListener {
            try {
                val documentFile = File(doc)

                // A path that exists on the device is opened as a local file; anything else must
                // parse as a URL.
                if (documentFile.exists()) {
                    val myMime = MimeTypeMap.getSingleton()
                    val newIntent = Intent(Intent.ACTION_VIEW)
                    // MimeTypeMap gives null for an extension it does not know, and the intent
                    // then carries no type.
                    val mimeType = myMime.getMimeTypeFromExtension(Utils.fileExt(doc))
                    try {
                        val uri: Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            uri = FileProvider.getUriForFile(
                                activity,
                                "co.drivingenjoy.driver.provider", documentFile
                            )
                            newIntent.setDataAndType(uri, mimeType)
                        } else {
                            uri = Uri.fromFile(documentFile)
                            newIntent.setDataAndType(uri, mimeType)
                        }
                        activity.startActivity(newIntent)
                    } catch (e: ActivityNotFoundException) {
                        // When no installed app handles the type, only this toast is shown.
                        Toast.makeText(
                            activity, "No application to view this type of file.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // A value that is neither an existing file nor a valid URL, such as "abc",
                    // throws MalformedURLException here; it is only printed, and nothing opens.
                    val url = URL(doc)
                    val uri = Uri.parse(url.toURI().toString())
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(uri.toString())
                    activity.startActivity(i)
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        }

        // The delete control's visibility is set on every bind, because holders are reused between
        // items.
        if (customField != null && customField.isReadOnly) {
            vh.llDeleteImage.visibility = View.GONE
        } else {
            vh.llDeleteImage.visibility = View.VISIBLE
        }

        vh.llDeleteImage.setOnClickListener {
            // The position at tap time, as the list may have changed since this bind.
            if (vh.adapterPosition != RecyclerView.NO_POSITION) checkDeleteStatus(vh.adapterPosition)
        }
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
        val tvName = snapshotView.findViewById<TextView>(R.id.tvName)

    }

    private fun viewImages(position: Int) {
        val images = ArrayList<String>()
        for (imageListItem in imagesList) {
            images.add(imageListItem.imageUrl)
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
            .message(R.string.delete_this_document_text)
            .listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    // The activity gets the field's index in the template first, then the item
                    // position, so the delete is applied to this field's list.
                    activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField))
                    activity.deleteCustomFieldDocument(position)
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
            })
            .build().show()
    }

    /**
     * This replaces the contents of the list passed to the constructor, so the caller's list
     * changes too. The whole row is then redrawn.
     */
    fun refreshAdapterDataSet(imagesList: ArrayList<ImageListItem>) {
        this.imagesList.clear()
        this.imagesList.addAll(imagesList)
        notifyDataSetChanged()
    }
}
