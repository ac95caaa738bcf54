/*
 * Holds one field's file list and keeps it in step with the RecyclerView adapter and fleet_data.
 * render loads the list from the field, upload and delete change it, and each change ends in
 * refresh. refresh rebuilds fleet_data from finished items only, and getStatus reports the first
 * item still processing. render must run before the other methods, as it sets the field and
 * adapter they use.
 */
package com.obvalin.customview

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Utils

/**
 * The files of a sign-up image or document field: shown in the field's list, each uploaded to a
 * folder of the file store as it is added, their addresses kept as the field's fleet_data.
 */
class SignupTemplateFiles(private val activity: VerificationActivity, private val view: View) {
    /**
     * Passed to the adapter at render; each change made here ends in refresh, so the adapter is
     * notified.
     */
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
        // Reloading from the field drops items that are still uploading.
        imagesList.clear()
        val value = Utils.assign(customField.fleet_data, customField.data)
        // A JSON array of strings gives one item per address; any other text becomes a single
        // item, and empty input, which Gson reads as null, gives none.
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

    fun upload(path: String, folder: String) {
        val item = ImageListItem(path)
        // Shown at once as uploading; refresh leaves it out of fleet_data unless its event reports
        // isIdle.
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
                // A failed upload leaves no trace in the list or in fleet_data.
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
        // Two finished items give a JSON array of their two addresses, each taken by Utils.assign
        // from serverUrl and imageUrl; no items give an empty string, not "[]".
        customField.fleet_data = if (uploaded.isEmpty()) "" else Gson().toJson(uploaded)
    }

    /**
     * Any item still processing makes the whole field report that state; otherwise the field
     * reports NONE.
     */
    fun getStatus(): Constants.ActionEvent = imagesList.map { it.event }.firstOrNull { it.isProcessing } ?: Constants.ActionEvent.NONE
}
