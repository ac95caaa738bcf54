/*
 * Builds the view of one image field and ties it to its CustomField. render registers this object
 * as the field's listener, fills the shared SignupTemplateFiles with an adapter over its images
 * list, and makes the add button record the field's position on the activity before asking for a
 * picture. The activity then calls compressAndSaveImageBitmap when a picture comes back and
 * deleteImage when one is removed, both through the same SignupTemplateFiles, whose status is the
 * field's status.
 */
package com.obvalin.customview

import android.view.LayoutInflater
import android.view.View
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateImageAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Utils

/**
 * An image field of the sign-up template: pictures taken (request 512) or picked (513) are
 * uploaded to the file store, and the list of their addresses is the field's fleet_data.
 */
class SignupTemplateImageView(private val activity: VerificationActivity) : CustomField.Listener {
    val imageUtils = ImageUtils(activity)
    private val view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_image, null)
    private val files = SignupTemplateFiles(activity, view)

    override fun render(customField: CustomField): View {
        customField.setListener(this)
        files.render(customField, SignupTemplateImageAdapter(activity, files.imagesList, customField))
        Utils.setOnClickListener({
            activity.setCustomFieldPosition(customField)
            imageUtils.pickImage(512, 513, customField.attribute)
        }, view.findViewById(R.id.rlAddImages))
        return view
    }

    fun compressAndSaveImageBitmap() {
        // A null path means the picture could not be read, so the user sees a message and nothing
        // is uploaded.
        val path = imageUtils.compressImage()
        if (path == null) Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text))
        else files.upload(path, "signup_images")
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
