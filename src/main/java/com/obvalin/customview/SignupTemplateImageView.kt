package com.obvalin.customview

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateImageAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Utils

/**
 * An image field of the sign-up template: pictures taken (request 512) or picked (513) are
 * uploaded to the file store, and the list of their addresses is the field's fleet_data.
 */
class SignupTemplateImageView(private val activity: VerificationActivity) : CustomField.Listener {
    val imageUtils = ImageUtils(activity)
    private val view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_image, null)
    private val files = SignupTemplateFiles(activity, view, "signup_images")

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
        val path = imageUtils.compressImage()
        if (path == null) Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text))
        else files.upload(path)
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

/**
 * The files of a sign-up image or document field: shown in the field's list, each uploaded to the
 * store's folder as it is added, their addresses kept as the field's fleet_data.
 */
class SignupTemplateFiles(private val activity: VerificationActivity, private val view: View, private val folder: String) {
    val imagesList = ArrayList<ImageListItem>()
    private lateinit var customField: CustomField
    private lateinit var adapter: RecyclerView.Adapter<*>

    fun render(customField: CustomField, adapter: RecyclerView.Adapter<*>) {
        this.customField = customField
        this.adapter = adapter
        view.findViewById<TextView>(R.id.tvCustomFieldLabel).text = customField.getLabelName(activity)
        view.findViewById<TextView>(R.id.tvRequired).text = Restring.getString(activity, R.string.required)
        view.findViewById<View>(R.id.tvRequired).visibility = if (customField.isMandatory) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.rlAddImages).visibility = if (isEditable(customField)) View.VISIBLE else View.GONE
        imagesList.clear()
        val value = Utils.assign(customField.fleet_data, customField.data)
        val urls: List<String>? = try {
            Gson().fromJson(value, object : TypeToken<ArrayList<String>>() {}.type)
        } catch (e: Exception) {
            listOf(value)
        }
        for (url in urls.orEmpty())
            imagesList.add(ImageListItem(url).also { it.serverUrl = url })
        val rvImages = view.findViewById<RecyclerView>(R.id.rvImages)
        rvImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvImages.adapter = adapter
        refresh()
    }

    fun upload(path: String, folder: String = this.folder) {
        val item = ImageListItem(path)
        item.event = Constants.ActionEvent.UPLOADING
        imagesList.add(item)
        refresh()
        AppManager.getInstance().updateImage(activity, path, folder, object : AWSUploadListener {
            override fun onUploaded(url: String) {
                item.serverUrl = url
                item.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                refresh()
            }

            override fun onError(error: String) {
                Utils.snackBar(activity, error)
                imagesList.remove(item)
                refresh()
            }
        })
    }

    fun delete(position: Int) {
        imagesList.removeAt(position)
        refresh()
    }

    private fun refresh() {
        adapter.notifyDataSetChanged()
        view.findViewById<View>(R.id.llImages).visibility = if (imagesList.isEmpty()) View.GONE else View.VISIBLE
        val uploaded = imagesList.filter { it.event.isIdle }.map { Utils.assign(it.serverUrl, it.imageUrl) }
        customField.fleet_data = if (uploaded.isEmpty()) "" else Gson().toJson(uploaded)
    }

    fun getStatus(): Constants.ActionEvent = imagesList.map { it.event }.firstOrNull { it.isProcessing } ?: Constants.ActionEvent.NONE
}
