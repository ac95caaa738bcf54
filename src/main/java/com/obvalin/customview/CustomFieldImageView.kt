/*
 * Builds and runs the image-list form field of a task. render inflates the layout, turns the
 * field's stored value into thumbnails and makes the add button start an ImageUtils image pick.
 * After a pick, compressAndSaveImageBitmap compresses the image off the UI thread, then either
 * opens the caption screen or calls updateAndSaveCustomField; that method shows the image as
 * uploading, then either stores it in Realm or uploads it and posts the URL through
 * updateCustomFields. deleteImage removes an item and sends the removal to Realm or the server.
 * imagesList, the adapter and the CustomField share state, and updateCustomField must run after
 * each list change so fleet_data and data hold the current JSON array.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.CustomFieldImageAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.ArrayList

/**
 * One instance serves one field view. It registers itself as the CustomField's listener in render,
 * so render must run before any method that reads the lateinit customField.
 */
class CustomFieldImageView(private val customViewListener: CustomViewListener) : CustomField.Listener {

    private val TAG = CustomFieldImageView::class.java.simpleName
    /**
     * Set only when the listener is an Activity; every toast, dialog, Realm call and request below
     * passes this value as its context.
     */
    private var activity: Activity? = null
    private lateinit var customField: CustomField
    /**
     * The task is read once, at construction. The later task!! calls throw if getCurrentTask
     * returned null.
     */
    private val task = this.customViewListener.getCurrentTask()
    private val view: View
    private var isEditTask = false
    private val tvCustomFieldLabel: TextView
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    private var customFieldImageAdapter: CustomFieldImageAdapter? = null
    private val rlAddImages: RelativeLayout
    private val tvRequired: TextView
    /**
     * render replaces this list, and each adapter it builds holds the same list object, so
     * notifyDataSetChanged reflects later add and remove calls.
     */
    private var imagesList = ArrayList<ImageListItem>()
    private var imageUtils: ImageUtils


    init {
        // Edit mode is passed into isShowRequired and isEditable, so the same field can be
        // required or read-only in one screen and not in another.
        if (customViewListener is Activity)
            this.activity = customViewListener

        if (customViewListener is EditTaskActivity) {
            this.isEditTask = true
        }
        val inflate = LayoutInflater.from(activity)
        view = inflate.inflate(R.layout.layout_custom_field_image, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        tvRequired.text = Restring.getString(activity, R.string.required)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)
        rvAddedImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        imageUtils = ImageUtils(activity)
    }


    fun getImageUtils(): ImageUtils {
        return imageUtils
    }

    fun setImageUtils(imageUtils: ImageUtils) {
        this.imageUtils = imageUtils
    }

    override fun render(instance: CustomField): View {

        this.customField = instance
        this.customField.setListener(this)
        // A non-empty fleet_data wins unless it is the empty array "[]" (any case); in that case,
        // or when fleet_data is empty, the plain data value is parsed instead.
        val fleetDataObj = if (Utils.hasData(this.customField.fleet_data) && !this.customField.fleet_data.equals("[]", true))
            this.customField.fleet_data
        else
            this.customField.data

        tvRequired.visibility = if (this.task!!.isShowRequired(this.customField, isEditTask)) VISIBLE else GONE
        tvCustomFieldLabel.text = instance.getLabelName(activity)

        var fleetData : ArrayList<String>? = null
        try {
            // A valid JSON array such as ["a","b"] parses straight to a list of two URLs.
            fleetData = Gson().fromJson<ArrayList<String>>(fleetDataObj, object : TypeToken<ArrayList<String>>() {}.type)
        } catch (e: Exception) {
            // Not valid JSON: treat as a bracketed comma-separated list or as a single value
            val fleetDataStr = Utils.assign(fleetDataObj)
            if (Utils.isEmpty(fleetDataStr) || fleetDataStr[0] != '['){
                fleetData = ArrayList<String>()
                fleetData.add(fleetDataStr)
            }else{
                // Example: the text [a,b] fails as JSON, its brackets are stripped to give a,b,
                // and the split yields the entries a and b.
                fleetData = ArrayList<String>(fleetDataStr.replace("[\\[\\]]".toRegex(), "").split(",".toRegex()).toList())
            }
        }
        Log.e(TAG, "fleet_data: " + fleetDataObj)
        imagesList = ArrayList()
        if (fleetData != null) {
            for (imageUrl in fleetData) {
                val imageItem = ImageListItem(imageUrl)
                // Items loaded from stored data start in the LOADING state, unlike new picks,
                // which start as UPLOADING.
                imageItem.setEvent(ActionEvent.LOADING)
                if (customField.caption != null) {
                    // A caption is matched to an image by exact image_url equality; images with no
                    // matching entry keep no caption.
                    val caption = customField.caption.find { it.image_url == imageUrl }
                    if (caption != null)
                        imageItem.caption = caption.caption_data
                }
                imagesList.add(imageItem)
            }
        }
        Utils.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                customViewListener.setCustomFieldPosition(customField)
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel)
                // Records which field started the pick through setCustomFieldPosition, so the
                // caller can route the picked image back to this view.
                getImageUtils().pickImage(512, 513, customField.attribute)
            }
        }, rlAddImages)
        rlAddImages.visibility = if (task!!.isEditable(customField, isEditTask)) VISIBLE else GONE
        // The adapter is only created when there are images; otherwise updateAndSaveCustomField
        // creates it on the first add.
        if (imagesList.size > 0) {
            llImages.visibility = VISIBLE
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList, customField)
            rvAddedImages.adapter = customFieldImageAdapter
        }
        return view
    }

    fun updateAndSaveCustomField(image: String?, caption: String) {

        // Without network or a task cache, the call returns before the list or the field changes.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return

        val customFieldImage = ImageListItem(image)
        customFieldImage.setEvent(ActionEvent.UPLOADING)
        customFieldImage.caption = caption
        // The item joins the list before the upload, so the thumbnail shows its uploading state at
        // once and updateCustomField already serializes its URL.
        imagesList.add(customFieldImage)
        llImages.visibility = VISIBLE
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
        } else {
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList, customField)
            rvAddedImages.adapter = customFieldImageAdapter
        }

        updateCustomField()

        // Computed before the upload starts, from whatever the item holds at this point; only the
        // cache paths use it, while the API path uses the uploaded URL.
        val imageUrl = Utils.assign(customFieldImage.imageUrl, customFieldImage.serverUrl)
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            cacheUpdateCustomField(customFieldImage, imageUrl, caption)
        } else {
            AppManager.getInstance().updateImage(activity, image, "task_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiUpdateCustomField(customFieldImage, url, caption)
                }

                override fun onError(error: String) {
                    // The caching check runs again on error, so a failed upload can still fall
                    // back to the local record. Otherwise the pending item is removed and the
                    // field value is rebuilt without it.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        cacheUpdateCustomField(customFieldImage, imageUrl, caption)
                    } else {
                        Utils.snackBar(activity, error)
                        imagesList.remove(customFieldImage)
                        customFieldImageAdapter!!.notifyDataSetChanged()
                        updateCustomField()
                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
                    }
                }
            })
        }

    }

    /**
     * Marks the image as uploaded locally, saves the task, and queues a custom_field_image_added
     * record with the job id and caption in Realm. It needs the adapter to exist, which every
     * caller in this class has ensured.
     */
    internal fun cacheUpdateCustomField(customFieldImage: ImageListItem, imageUrl: String, caption: String) {
        customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED)
        customFieldImageAdapter!!.notifyDataSetChanged()
        customField.setNeedsUpdate(false)
        RealmOperations.updateRealmDatabase(activity, task)
        RealmOperations.insertImage(activity, customField, "custom_field_image_added", task!!.job_id, imageUrl, "", caption)
        updateCustomField()
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
    }


    /**
     * Sends the uploaded URL, caption, location and access token in one field update; the empty
     * second argument differs from deleteImage, which passes the image URL there.
     */
    private fun apiUpdateCustomField(customFieldImage: ImageListItem, imageUrl: String, caption: String) {

        val requestModel = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("custom_url", imageUrl)
                .add("caption", caption)
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build()

        RestClient.getApiInterface(activity).updateCustomFields(requestModel.getMap())
                .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED)
                        customFieldImageAdapter!!.notifyDataSetChanged()
                        customField.setNeedsUpdate(false)
                        // Storing the uploaded URL as serverUrl lets updateCustomField serialize
                        // it through Utils.assign together with the item's imageUrl.
                        customFieldImage.serverUrl = imageUrl
                        val index = imagesList.indexOf(customFieldImage)
                        if (index >= 0) imagesList[index] = customFieldImage
                        updateCustomField()
                        RealmOperations.updateTaskIfExist(activity, task)
                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
                    }

                    public override fun failure(error: APIError<*>) {
                        // The status code goes into the caching decision, so some server failures
                        // save the image locally rather than dropping it from the list.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                            cacheUpdateCustomField(customFieldImage, imageUrl, caption)
                        } else {
                            imagesList.remove(customFieldImage)
                            customFieldImageAdapter!!.notifyDataSetChanged()
                            updateCustomField()
                            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
                        }
                        val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                        // The job-removed check runs after either branch, so the listener is told
                        // of a deleted task even when the image was cached.
                        if (universalPojo != null && activity != null && universalPojo!!.isJobRemoved()) {
                            customViewListener.onTaskDeleted(error.message)
                        }
                    }
                })
    }


    /**
     * Does nothing if there is no activity or it is finishing. The progress dialog stays up until
     * the background compression returns on the UI thread.
     */
    fun compressAndSaveImageBitmap() {

        if (activity != null && !activity!!.isFinishing()) {
            ProgressDialog.show(activity!!)

            Thread(object : Runnable {
                override fun run() {
                    val bitmapPath = getImageUtils().compressImage()

                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            ProgressDialog.dismiss()

                            Log.e(TAG, "Image Path: $bitmapPath")
                            // A null path means compression produced no file; the user sees a
                            // message and nothing is saved.
                            if (bitmapPath == null) {
                                Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, 0)
                                return
                            }

                            // With captions enabled, saving is deferred: the caption screen gets
                            // the path and is expected to call updateAndSaveCustomField later.
                            if (task!!.hasImagesCaption()) {
                                customViewListener.openAddCaptionsActivity(bitmapPath!!, 541)
                            } else {
                                updateAndSaveCustomField(bitmapPath!!, "")
                            }
                        }
                    })
                }
            }).start()
        }
    }


    override fun getItemView(): View {
        return view
    }

    /**
     * Returns the first processing status found, otherwise SUCCESSFULLY_UPLOADED. For example,
     * [SUCCESSFULLY_UPLOADED, UPLOADING] gives UPLOADING, all finished items give
     * SUCCESSFULLY_UPLOADED, and an empty list gives NONE.
     */
    override fun getStatus(): Constants.ActionEvent {
        if (imagesList == null) return ActionEvent.NONE
        if (imagesList!!.isEmpty()) return ActionEvent.NONE
        var status : ActionEvent? = null
        for (imageListItem in imagesList!!) {
            status = imageListItem.getEvent()
            if (status!!.isProcessing) break
        }
        return status.takeIf { it!=null && it!!.isProcessing } ?: ActionEvent.SUCCESSFULLY_UPLOADED
    }

    /**
     * Only swaps the backing field; nothing in the view is redrawn.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun getView(): Any {
        return this
    }

    fun deleteImage(position: Int) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return

        // An invalid position throws inside the try and the method returns with nothing removed.
        var image: String? = null
        try {
            image = Utils.assign(imagesList!![position]!!.getServerUrl(), imagesList!![position]!!.getImageUrl())
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Log.e(TAG, "server url :: $image")
        // The item leaves the UI before any save or request, and only the caching branches of this
        // method touch the list afterwards.
        imagesList!!.removeAt(position)
        customFieldImageAdapter!!.notifyDataSetChanged()
        if (imagesList!!.size <= 0) {
            llImages.visibility = GONE
            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
        }

        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            if (imagesList!!.size > 0) {
                updateCustomField()
            } else {
                // With no images left, both values become an empty string rather than "[]". render
                // then finds no usable fleet_data, falls back to data and shows no thumbnails.
                customField.setData("")
                customField.setFleet_data("")
            }
            RealmOperations.updateRealmDatabase(activity, task)
            RealmOperations.deleteImage(activity, image, customField, "delete", Utils.assign(task!!.job_id), image)
            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
            return
        }


        // The removed image's URL goes into the level parameters, and status "delete" marks the
        // request as a removal instead of an add.
        val requestModel = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), image!!)
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("status", "delete")
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build()

        RestClient.getApiInterface(activity).updateCustomFields(requestModel.getMap())
                .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        if (imagesList!!.size > 0) {
                            updateCustomField()
                        } else {
                            customField.setFleet_data("")
                            customField.setData("")
                        }

                        RealmOperations.deleteImage(activity, image, customField, "delete", Utils.assign(task!!.job_id), image)
                        RealmOperations.updateTaskIfExist(activity, task)
                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
                    }

                    public override fun failure(error: APIError<*>) {
                        // As with uploads, a failure with caching enabled still records the
                        // deletion in Realm; otherwise only the job-removed check and the required
                        // label run.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                            if (imagesList!!.size > 0) {
                                updateCustomField()
                            } else {
                                customField.setFleet_data("")
                                customField.setData("")
                            }
                            RealmOperations.deleteImage(activity, image, customField, "delete", Utils.assign(task!!.job_id), image)
                            RealmOperations.updateRealmDatabase(activity, task)
                        }

                        val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                        if (universalPojo != null && activity != null && universalPojo!!.isJobRemoved()) {
                            customViewListener.onTaskDeleted(error.message)
                        }
                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) VISIBLE else GONE
                    }
                })
    }

    /**
     * Serializes each item's URL, chosen by Utils.assign from serverUrl and imageUrl, as a JSON
     * array; two items give ["u1","u2"]. The same string goes into both fleet_data and data, and
     * the field gets the live list object.
     */
    internal fun updateCustomField() {
        val fileItem = ArrayList<String>()
        for (imageListItem in imagesList!!) {
            fileItem.add(Utils.assign(imageListItem.getServerUrl(), imageListItem.getImageUrl()))
        }
        val jsonValue = Gson().toJson(fileItem, object : TypeToken<ArrayList<String>>() {}.type)
        customField.setImageListItems(imagesList)
        customField.setFleet_data(jsonValue)
        customField.setData(jsonValue)

    }
}
