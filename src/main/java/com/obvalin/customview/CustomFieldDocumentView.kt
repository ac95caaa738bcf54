/*
 * Shows a task's document-type custom field: its label, its required marker and a horizontal list
 * of attached files, and it lets the user pick, upload and delete files. render parses the stored
 * field value into imagesList, and each later change writes that list back into
 * customField.fleet_data and data through updateCustomField. An upload goes to remote storage and
 * then to the updateCustomFields API, or into the local Realm store when caching is required for
 * the task; deletes take the same API-or-cache route. render must run before
 * uploadCustomFieldDocument or deleteDocument, because they rely on customField it sets. The file
 * picker's result arrives in the hosting activity's onActivityResult under request code 546.
 */
package com.obvalin.customview

import android.Manifest.permission
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.CustomFieldDocumentAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies.getAccessToken
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils.getLATITUDE
import com.obvalin.location.LocationUtils.getLONGITUDE
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import com.obvalin.utility.Utils.assign
import com.obvalin.utility.Utils.getFileSizeinKB
import com.obvalin.utility.Utils.getMimeType
import com.obvalin.utility.Utils.setOnClickListener
import com.obvalin.utility.Utils.snackBar
import java.io.File
import java.io.IOException
import java.util.Arrays

/**
 * Acts as the CustomField.Listener for one field; customViewListener supplies the current task and
 * receives the field-position and task-deleted callbacks.
 */
class CustomFieldDocumentView(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val TAG = CustomFieldDocumentView::class.java.simpleName
    private val view: View
    private var activity: Activity? = null
    private val tvCustomFieldLabel: TextView
    private val tvRequired: TextView
    private val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    /**
     * One entry per attached document, in display order; the adapter holds the same list, so each
     * insert or removal is followed by an adapter notify.
     */
    private var imagesList: ArrayList<ImageListItem>? = null
    /**
     * Created only once the list has at least one entry; it stays null for a field rendered with
     * no documents until the first upload.
     */
    private var customFieldDocumentAdapter: CustomFieldDocumentAdapter? = null
    private var customField: CustomField? = null
    /**
     * True only when hosted by EditTaskActivity; it is passed to the task's required and editable
     * checks.
     */
    private var isEditTask = false
    private val task = customViewListener.currentTask

    init {
        // activity is set only when the listener is itself an Activity, and the many activity!!
        // calls below rely on that.
        if(customViewListener is Activity)
            activity = customViewListener
        if(customViewListener is EditTaskActivity)
            isEditTask = true
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_document,null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        tvRequired.text = Restring.getString(activity, R.string.required)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)
        rvAddedImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        imagesList = ArrayList()
    }

    override fun getItemView(): View {
        return view
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        instance.setListener(this)
        // fleet_data wins unless it is null, empty or the literal "[]"; for example fleet_data
        // "[]" with data ["a.pdf"] reads data.
        var data = if(!instance.fleet_data.isNullOrEmpty() && !"[]".equals(instance.fleet_data, ignoreCase = true)) instance.fleet_data else instance.data
        tvRequired!!.visibility = if(task!!.isShowRequired(this.customField, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        var fleetList: ArrayList<String>? = null

        try {
            val type = object : TypeToken<ArrayList<String?>?>() {}.type
            // A JSON array of strings parses directly; text Gson can't read as such an array
            // throws and takes the fallback below.
            fleetList = Gson().fromJson(data, type)
        } catch(e: Exception) {
            // Fall back to a bracketed comma-separated list or a single entry
            data = Utils.assign(data)
            // For text starting with '[', such as "[x,y]", the brackets are stripped to "x,y" and
            // split into the entries x and y; any other text becomes one single entry.
            if(!Utils.isEmpty(data) && data[0] == '[') {
                // The pattern removes every '[' and ']' anywhere in the text, not only at its
                // ends.
                val fleetDetail = data.replace("[\\[\\]]".toRegex(), "")
                fleetList = ArrayList(Arrays.asList(*fleetDetail.split(",".toRegex()).toTypedArray()))
            } else {
                fleetList = ArrayList()
                fleetList.add(data)
            }
        }

        Log.e(TAG, "fleet_data: $data")
        // Rebuilt from scratch on each render, so the list always mirrors the field value just
        // parsed.
        imagesList = ArrayList()
        if(fleetList != null) {
            for(imageUrl in fleetList) {
                val image = ImageListItem(imageUrl)
                image.event = ActionEvent.LOADING
                // A caption is matched by exact URL equality and the first match wins; a null
                // caption list counts as empty.
                for(caption in instance.caption ?: listOf()) {
                    if(caption.image_url == imageUrl) {
                        image.caption = caption.caption_data
                        break
                    }
                }
                imagesList!!.add(image)
            }
        }

        // Stops if storage permission isn't granted yet, then records this field with the listener
        // before opening a picker for any MIME type with single selection.
        val clickListener = View.OnClickListener {
            if(!checkPermission()) {
                return@OnClickListener
            }
            customViewListener.setCustomFieldPosition(this@CustomFieldDocumentView.customField!!)
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            // EXTRA_ALLOW_MULTIPLE exists only from API 18 (JELLY_BEAN_MR2).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
            activity!!.startActivityForResult(intent, 546)
        }
        // The add button appears only when the task reports this field editable in the current
        // mode.
        rlAddImages.visibility = if(task!!.isEditable(instance,isEditTask)) View.VISIBLE else View.GONE
        setOnClickListener(clickListener, rlAddImages)
        if(imagesList!!.size > 0) {
            llImages.visibility = View.VISIBLE
            customFieldDocumentAdapter = CustomFieldDocumentAdapter(customViewListener, imagesList!!, this.customField!!)
            rvAddedImages.adapter = customFieldDocumentAdapter
        }
        return view
    }

    private fun isFileSizeValid(imageFile: File): Boolean {
        // DOC_SIZE is in kilobytes and the bound is strict, so a file of exactly 6000 KB is
        // rejected.
        return getFileSizeinKB(imageFile) < DOC_SIZE
    }

    /**
     * Adds the file to the list at once as UPLOADING, then resolves it through remote upload plus
     * API, or through the cache; the size and network checks stop it before any state changes.
     */
    fun uploadCustomFieldDocument(documentPath: String?, caption: String?) {
        if(!isFileSizeValid(File(documentPath))) {
            snackBar(activity, activity!!.getString(R.string.file_size_is_too_large))
            return
        }
        if(!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }
        // With an empty list any earlier adapter is dropped, so the branch below builds and
        // attaches a new one instead of notifying an old one.
        if(imagesList!!.size == 0) customFieldDocumentAdapter = null
        val customFieldImage = ImageListItem(documentPath)
        customFieldImage.event = ActionEvent.UPLOADING
        // The position is the index at insertion; with two documents already present it is 2.
        customFieldImage.position = imagesList!!.size
        customFieldImage.caption = caption
        imagesList!!.add(customFieldImage)
        llImages.visibility = View.VISIBLE

        if(customFieldDocumentAdapter != null){
            customFieldDocumentAdapter!!.notifyItemInserted(imagesList!!.size-1)
            rvAddedImages.smoothScrollToPosition(imagesList!!.size-1)
        }

             else {
            customFieldDocumentAdapter = CustomFieldDocumentAdapter(customViewListener, imagesList!!, customField!!)
            rvAddedImages.adapter = customFieldDocumentAdapter
        }
        // The field value takes the local path straight away; updateCustomField prefers serverUrl,
        // so the path is replaced once serverUrl is set.
        updateCustomField()
        val documentUrl = customFieldImage.imageUrl
        val file = File(documentUrl)
        // Makes sure a file exists at the path before it is used; a creation failure is only
        // logged.
        if(!file.exists()) {
            try {
                file.createNewFile()
            } catch(e: IOException) {
                e.printStackTrace()
            }
        }
        val displayName = file.name
        val mimeType = getMimeType(documentUrl)
        // Joins path, file name and MIME type with "&&", for example
        // "/sdcard/a.pdf&&a.pdf&&application/pdf"; this replaces the caption passed in once the
        // upload is recorded.
        val captionData = customFieldImage.imageUrl + "&&" + displayName + "&&" + mimeType
        // Without caching, the file first goes to remote storage under "task_docs"; on error the
        // cache path is used if caching is required by then, otherwise the item is marked FAILED
        // and kept.
        if(!AppManager.getInstance().isCachingRequiredForTask(activity)) {
            AppManager.getInstance().updateImage(activity, documentUrl, "task_docs", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiUpdateDocumentField(customFieldImage, url, captionData)
                }

                override fun onError(errorMsg: String) {
                    if(AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        cacheUpdateDocumentField(customFieldImage, documentUrl, captionData)
                    } else {
                        customFieldDocumentAdapter!!.notifyDataSetChanged()
                        customFieldImage.event = ActionEvent.FAILED
                        updateCustomField()
                        snackBar(activity, errorMsg)
                    }
                }
            })
        } else {
            cacheUpdateDocumentField(customFieldImage, documentUrl, captionData)
        }
    }

    private fun apiUpdateDocumentField(customFieldImage: ImageListItem, documentUrl: String, captionData: String) {
        // An empty URL goes to the field-level params; the uploaded URL travels as custom_url,
        // with is_doc set to 1.
        val jsonParams = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
                .add("access_token", getAccessToken(activity)).add("job_id", task!!.job_id).add("lat", getLATITUDE(activity)).add("lng", getLONGITUDE(activity)).add("custom_url", documentUrl).add("is_doc", 1).add("caption", captionData)
        val call = RestClient.getApiInterface(activity).updateCustomFields(jsonParams.build().map)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                customFieldImage.event = ActionEvent.SUCCESSFULLY_UPLOADED
                // Setting serverUrl makes updateCustomField write the remote URL in place of the
                // local path.
                customField!!.setNeedsUpdate(false)
                customFieldImage.serverUrl = documentUrl
                customFieldImage.caption = captionData
                // The item is found again by itself, as a delete meanwhile shifts the indexes.
                customFieldDocumentAdapter!!.notifyItemChanged(imagesList!!.indexOf(customFieldImage))
                updateCustomField()
                RealmOperations.updateTaskIfExist(activity, task)
                tvRequired!!.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }

            override fun failure(error: APIError<*>) {
                // When the status code calls for caching, the item is kept and stored locally;
                // otherwise it is dropped from the list and the field is rewritten without it.
                if(AppManager.getInstance().isCachingRequiredForTask(activity,error.statusCode)) {
                    cacheUpdateDocumentField(customFieldImage, documentUrl, captionData)
                } else {
                    customFieldImage.event = ActionEvent.FAILED
                    imagesList!!.remove(customFieldImage)
                    updateCustomField()
                    Log.e(TAG, "Document List Size :: " + imagesList!!.size)
                    customFieldDocumentAdapter!!.notifyDataSetChanged()
                    snackBar(activity, error.message)
                }
                tvRequired!!.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                // A response saying the job was removed is passed on to the listener after the
                // list has been updated.
                val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                if(universalPojo != null && activity != null) {
                    if(universalPojo.isJobRemoved()) {
                        customViewListener.onTaskDeleted(error.message)
                        return
                    }
                }
            }
        })
    }

    /**
     * Marks the item uploaded and stores a "custom_field_doc_added" record in Realm with
     * documentUrl, which is the remote URL after an API failure or the local path when caching is
     * required from the start.
     */
    private fun cacheUpdateDocumentField(customFieldImage: ImageListItem, documentUrl: String, captionData: String) {
        customFieldImage.event = ActionEvent.SUCCESSFULLY_UPLOADED
        customFieldDocumentAdapter!!.notifyDataSetChanged()
        customField!!.setNeedsUpdate(false)
        RealmOperations.updateRealmDatabase(activity, task)
        customFieldImage.caption = captionData
        RealmOperations.insertImage(activity, customField, "custom_field_doc_added", task!!.job_id, documentUrl, "", captionData)
        updateCustomField()
        tvRequired!!.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    /**
     * Returns the event of the first item whose event is processing; if no item is processing it
     * returns SUCCESSFULLY_UPLOADED, whatever the items' events are, and NONE for an empty list.
     */
    override fun getStatus(): ActionEvent {
        if(imagesList == null) {
            return ActionEvent.NONE
        }
        if(imagesList!!.isEmpty()) {
            return ActionEvent.NONE
        }
        var event:ActionEvent? = null
        for(item in imagesList!!){
            event = item.event
            if (event.isProcessing)
                break
        }
        return if(event!!.isProcessing) event else ActionEvent.SUCCESSFULLY_UPLOADED
    }

    override fun getView(): Any {
        return this
    }

    /**
     * Only the field reference is replaced; the list and views keep what the last render built.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Removes the item at position from the list and the screen first, then records the delete
     * through the cache or the API.
     */
    fun deleteDocument(
        position: Int) {
        if(!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }
        // The server URL is preferred and the local path is used only when no server URL is set.
        val serverUrl = assign(imagesList!![position].serverUrl,imagesList!![position].imageUrl)
        Log.e(TAG, "server url :: $serverUrl")
        imagesList!!.removeAt(position)
        customFieldDocumentAdapter!!.notifyDataSetChanged()
        // Once the last document is gone the list area is hidden and the required marker
        // rechecked.
        if(imagesList!!.size <= 0) {
            llImages.visibility = View.GONE
            tvRequired!!.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        }
        // With caching, an emptied field gets empty data and fleet_data rather than "[]", and the
        // delete is stored in Realm.
        if(AppManager.getInstance().isCachingRequiredForTask(activity)) {
            if(imagesList!!.size > 0) {
                updateCustomField()
            } else {
                customField!!.data = ""
                customField!!.fleet_data = ""
            }
            RealmOperations.updateRealmDatabase(activity, task)
            RealmOperations.deleteImage(activity, serverUrl, customField, "delete", assign(task!!.job_id), serverUrl)
            tvRequired!!.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            return
        }

        // The URL being deleted goes to the field-level params, together with status "delete".
        val jsonParams = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), serverUrl)
                .add("access_token", getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", getLATITUDE(activity))
                .add("status", "delete")
                .add("lng", getLONGITUDE(activity))
        val apiInterface = RestClient.getApiInterface(activity)
        val call = apiInterface.updateCustomFields(jsonParams.build().map)
        call.enqueue(object: ResponseResolver<CommonResponse>(activity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // The item was removed before the call, so the field is rewritten from what
                // remains, or cleared when nothing remains.
                if(imagesList!!.size > 0)
                    updateCustomField()
                else {
                    customField!!.fleet_data = ""
                    customField!!.data = ""
                }
                RealmOperations.deleteImage(activity, serverUrl, customField, "delete", assign(task!!.job_id), serverUrl)
                RealmOperations.updateTaskIfExist(activity, task)
                tvRequired!!.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }

            override fun failure(error: APIError<*>) {
                // The field and Realm are updated here only when the status code calls for
                // caching; the removed item is not put back in either case.
                if(AppManager.getInstance().isCachingRequiredForTask(activity,error.statusCode)) {
                    if(imagesList!!.size > 0) updateCustomField() else {
                        customField!!.fleet_data = ""
                        customField!!.data = ""
                    }
                    RealmOperations.deleteImage(activity, serverUrl, customField, "delete", assign(task!!.job_id), serverUrl)
                    RealmOperations.updateRealmDatabase(activity, task)
                }
                val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                if(universalPojo != null && activity != null) {
                    if(universalPojo.isJobRemoved()) {
                        customViewListener.onTaskDeleted(error.message)
                    }
                }
                tvRequired!!.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Serializes the list as a JSON array of URLs, server URL first, into both fleet_data and
     * data; items with server URL s1 and local path /p give ["s1","/p"], and an empty list gives
     * "[]".
     */
    internal fun updateCustomField() {
        val fleetList = ArrayList<String>()
        for(image in imagesList!!) {
            fleetList.add(assign(image.serverUrl,image.imageUrl))
        }
        val gson = Gson()
        val type = object : TypeToken<ArrayList<String?>?>() {}.type
        val data = gson.toJson(fleetList, type)
        customField!!.fleet_data = data
        customField!!.data = data
    }

    /**
     * Asks for storage read and write access under request code 9; the click handler goes on only
     * when this returns true.
     */
    private fun checkPermission(): Boolean {
        return AppManager.getInstance().askUserToGrantPermission(activity, arrayOf<String>(
                permission.READ_EXTERNAL_STORAGE,
                permission.WRITE_EXTERNAL_STORAGE), null, 9)
    }

    companion object {
        /**
         * Size limit for one document in kilobytes, checked by isFileSizeValid before any upload.
         */
        private const val DOC_SIZE = 6000L
    }
}
