/*
 * Hands the list, the uploads and the fleet_data of the field's files to a SignupTemplateFiles
 * built on the inflated layout, and adds an expiry-date line for DocumentWithExpiry fields. The
 * activity passes the results of the pickers this view opens to compressAndSaveImageBitmap,
 * uploadCustomFieldDocAndImage and deleteImage. getStatus reports the upload state of the files.
 */
package com.obvalin.customview

import android.app.DatePickerDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateDocumentAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Utils
import java.util.Calendar

/**
 * A document field of the sign-up template: files picked (request 546) are uploaded to the file
 * store and their addresses are the field's fleet_data. A document with expiry is a picture,
 * taken (547) or picked, with the date it expires as the field's expiry_date.
 */
class SignupTemplateDocumentView(private val activity: VerificationActivity) : CustomField.Listener {
    val imageUtils = ImageUtils(activity)
    var isDocTypeExpiry = false
    /**
     * Inflated once; every render reuses it, along with the SignupTemplateFiles built around it.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_document, null)
    private val files = SignupTemplateFiles(activity, view)
    private val tvExpiryDate = TextView(activity)

    override fun render(customField: CustomField): View {
        customField.setListener(this)
        // The type test ignores case.
        isDocTypeExpiry = customField.data_type.equals("DocumentWithExpiry", ignoreCase = true)
        files.render(customField, SignupTemplateDocumentAdapter(activity, files.imagesList, customField))
        Utils.setOnClickListener({
            // Marks this field on the activity before any picker opens.
            activity.setCustomFieldPosition(customField)
            // Expiry documents go through ImageUtils with the camera and gallery codes; other
            // documents open a content picker for any file type under 546.
            if (isDocTypeExpiry) imageUtils.pickImage(547, 546, customField.attribute)
            else activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 546)
        }, view.findViewById(R.id.rlAddImages))
        if (isDocTypeExpiry) {
            tvExpiryDate.text = Restring.getString(activity, R.string.expiry_date_text) + ": " + Utils.assign(customField.expiry_date)
            tvExpiryDate.setPadding(0, 16, 0, 16)
            // Editability is checked when the line is tapped, not at render.
            tvExpiryDate.setOnClickListener { if (isEditable(customField)) pickExpiryDate(customField) }
            // Added only when not yet attached, so repeat renders keep a single date line.
            if (tvExpiryDate.parent == null) (view as LinearLayout).addView(tvExpiryDate)
        }
        return view
    }

    private fun pickExpiryDate(customField: CustomField) {
        // The picker opens at today's date, not at the stored expiry date.
        val calendar = Calendar.getInstance()
        DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            // Stored as year, month and day with four, two and two digits separated by slashes,
            // and shown at once.
            customField.expiry_date = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd")
            tvExpiryDate.text = Restring.getString(activity, R.string.expiry_date_text) + ": " + customField.expiry_date
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    fun compressAndSaveImageBitmap() {
        val path = imageUtils.compressImage()
        // A null path from compressImage stops the upload and shows a message.
        if (path == null) Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text))
        else uploadCustomFieldDocAndImage(path, false)
    }

    /**
     * A picked file goes with the documents, a picture with the images.
     */
    fun uploadCustomFieldDocAndImage(path: String, isDocument: Boolean) {
        // The flag only picks the folder; both kinds go through the same upload.
        files.upload(path, if (isDocument) "signup_documents" else "signup_images")
    }

    fun deleteImage(position: Int) {
        files.delete(position)
    }

    override fun getItemView(): View = view

    override fun getStatus(): Constants.ActionEvent = files.getStatus()

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}
