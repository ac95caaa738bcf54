/*
 * Provides an audio custom field for a task form. The user records a clip through a record view,
 * plays it back with a seek bar and timer, and the result is stored on the bound CustomField. The
 * constructor inflates and wires the views, then render binds a CustomField, reads its saved value
 * and picks either the player panel or the recorder panel. Once recording finishes, saveRecorder
 * either uploads the file to storage and sends its URL to the custom-field API, or, when caching
 * applies, saves the local path through RealmOperations. Deleting follows the same split between
 * the API and the cache. Shared state is the bound field, the AddAudioItem whose event getStatus
 * reports, the retry counter, and the lazily created recorder and player.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnAudioListener
import com.obvalin.listener.OnRecordListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddAudioItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.AudioPlayer
import com.obvalin.plugin.AudioRecorder
import com.obvalin.plugin.RecordButton
import com.obvalin.plugin.RecordView
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The listener is cast to Activity when the object is built, so constructing this with a listener
 * that is not an Activity throws ClassCastException.
 */
class CustomFieldAudioView(val customViewListener: CustomViewListener) :
    CustomField.Listener {
    /**
     * Holds the clip value and its ActionEvent for getStatus. It stays null until render runs, and
     * the upload paths use it with !!, so render must come before any recording is saved.
     */
    private var addAudioItem: AddAudioItem? = null
    /**
     * Counts API retries in apiUploadAudioField. A success, a final failure, an upload error or a
     * cache fallback sets it back to 0.
     */
    private var uploadRetryCount = 0
    /**
     * Created by setAudioProgress. stopAudioPlayer removes the progress runnable from it, and does
     * nothing to it while it is still null.
     */
    private var handler: Handler? = null
    private lateinit var ibStartPlayer: ImageButton
    private lateinit var ivDeleteAudio: ImageView
    private lateinit var llAudio: RelativeLayout
    private lateinit var llParentLayout: LinearLayout
    private var mAudioPlayer: AudioPlayer? = null
    private var mAudioRecorder: AudioRecorder? = null
     /**
      * The bound field, set by render and reflect. Every listener callback and uniqueId
      * dereference it with !!, so user actions only work after render.
      */
     var mInstance: CustomField? = null
    private lateinit var mRecordView: RecordView
    private var mRunnable: Runnable? = null
    /**
     * Playback resume position in milliseconds, passed to startPlayAudio. A pause stores the
     * player's position here, while completion or a reset sets it to 0.
     */
    private var playerCurrentPosition = 0
    private var rlAudioPlayer: RelativeLayout? = null
    private var rlAudioRecorder: RelativeLayout? = null
    /**
     * Overlay shown while an upload runs. Every path that hides it shows ibStartPlayer again.
     */
    var rlAudioUploading: RelativeLayout? = null
    private lateinit var sbAudioProgress: SeekBar
    private lateinit var tvAudioTimer: TextView
    private lateinit var tvCustomFieldLabel: TextView
    private lateinit var tvRequired: TextView
     val TAG = CustomFieldAudioView::class.java.name
     /**
      * Same object as customViewListener, used as the Context for views, permissions, Realm and
      * network calls.
      */
     val mActivity: Activity = customViewListener as Activity
     /**
      * Read once at construction. Later code dereferences it with !!, so the listener must already
      * have a task when this view is created.
      */
     val mCurrentTask: Task? = customViewListener.currentTask
     /**
      * True only when the host is an EditTaskActivity. It is passed to isShowRequired and
      * isEditable, and init hides the delete icon when it is set.
      */
     var isEditTask = false
    /**
     * Assigned in the init block. It is the root for every findViewById and the anchor for the
     * size snackbar.
     */
    private val view: View

    // Runs after all fields above have their initial values, so init() and setDefault() are not overwritten
    init {
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        // Inflated with no parent, so the root gets no layout params until whoever takes
        // getItemView attaches it.
        view = LayoutInflater.from(mActivity).inflate(R.layout.layout_custom_field_audio, null)
        // init must find the views first, because setDefault goes through stopAudioPlayer and
        // writes to rlAudioUploading, ibStartPlayer, sbAudioProgress and tvAudioTimer.
        init()
        setDefault()
    }

    /**
     * Wires the record view, the delete icon and the play/pause button. Each callback first
     * reports this field to the host through setCustomFieldPosition, then acts.
     */
    private fun setListener() {
        mRecordView.setOnRecordListener(object : OnRecordListener {
            // Recording starts before the host's stopPlayer call, which halts whatever player the
            // host is running.
            override fun onStart() {
                Log.e("RecordView", "onStart")
                customViewListener.setCustomFieldPosition(mInstance!!)
                startRecording()
                customViewListener.stopPlayer()
            }

            override fun onCancel() {
                Log.e("RecordView", "onCancel")
                customViewListener.setCustomFieldPosition(mInstance!!)
                stopRecording(false)
                showRecorder()
            }

            // The player panel is shown before saveRecorder, so the UI switches even when
            // saveRecorder returns early on a permission or network check.
            override fun onFinish(recordTime: Long) {
                customViewListener.setCustomFieldPosition(mInstance!!)
                val time = getHumanTimeText(recordTime)
                Log.e("RecordView", "onFinish")
                Log.e("RecordTime", time)
                showPlayer()
                saveRecorder()
            }

            // stopRecording(true) only releases the recorder instead of stopping into a file, and
            // the recorder panel comes back.
            override fun onLessThanSecond() {
                customViewListener.setCustomFieldPosition(mInstance!!)
                Log.e("RecordView", "onLessThanSecond")
                stopRecording(true)
                showRecorder()
            }
        })
        // The recorder panel is shown before deleteAudio runs, whether or not deleteAudio goes on
        // past its network-or-cache check.
        ivDeleteAudio.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                customViewListener.setCustomFieldPosition(mInstance!!)
                showRecorder()
                deleteAudio()
            }
        })
        ibStartPlayer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                customViewListener.setCustomFieldPosition(mInstance!!)
                // The tag holds the drawable id last set on the button. The constructor's
                // setDefault sets it to ic_play through stopAudioPlayer, so the Int cast always
                // finds a value.
                val stateId = ibStartPlayer.getTag() as Int
                // Pausing passes false so the position is kept, and the next play resumes from
                // playerCurrentPosition.
                if (stateId == R.drawable.ic_pause) {
                    stopAudioPlayer(false)
                } else {
                    customViewListener.stopPlayer()
                    startAudioPlayer()
                }
            }
        })
    }

    /**
     * Stops the recorder into the file named by uniqueId, resets the player, then uploads the file
     * at audioFilePath, which is built from the same uniqueId.
     */
    private fun saveRecorder() {
        // When checkPermission returns false, the recorder is left running and nothing is
        // uploaded.
        if (!checkPermission()) {
            return
        }
        // Without network and without task caching, the recording is stopped but not uploaded,
        // though the player view was already shown by onFinish.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) {
            audioRecorder.stopRecording(uniqueId)
            return
        }
        audioRecorder.stopRecording(uniqueId)
        stopAudioPlayer(true)
        uploadCustomFieldAudio(audioFilePath)
    }

    private fun startRecording() {
        if (!checkPermission()) {
            return
        }
        audioRecorder.startRecording(uniqueId)
    }

    /**
     * With lessThanSecond false, the recording is stopped under uniqueId. With true, the recorder
     * is only released.
     */
    private fun stopRecording(lessThanSecond: Boolean) {
        if (!checkPermission()) {
            return
        }
        if (!lessThanSecond) {
            audioRecorder.stopRecording(uniqueId)
            return
        }
        audioRecorder.releaseMediaRecorder()
    }

    /**
     * Plays from playerCurrentPosition, passing the field's fleet_data and the local file path.
     * Completion resets the progress, and onStart swaps the button to pause, which the click
     * listener reads on the next tap.
     */
    private fun startAudioPlayer() {
        if (!checkPermission()) {
            return
        }
        Log.e(TAG, "Start Player")
        audioPlayer.startPlayAudio(
            playerCurrentPosition,
            mInstance!!.fleet_data!!,
            audioFilePath,
            object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    stopAudioPlayer(true)
                }
            },
            object : OnAudioListener {
                override fun onStart() {
                    ibStartPlayer.setImageResource(R.drawable.ic_pause)
                    ibStartPlayer.setTag(R.drawable.ic_pause)
                    setAudioProgress()
                }
            }
        )
    }

    /**
     * Shows the play state, cancels the progress loop and stops playback. With resetProgress true,
     * the seek bar, position and timer return to zero. With false, the player's position is kept
     * and shown, so 75000 ms shows as 01:15.
     */
    fun stopAudioPlayer(resetProgress: Boolean) {
        Log.e(TAG, "Stop Player")
        rlAudioUploading!!.visibility = View.GONE
        ibStartPlayer.visibility = View.VISIBLE
        ibStartPlayer.setImageResource(R.drawable.ic_play)
        ibStartPlayer.setTag(R.drawable.ic_play)
        if (handler != null) {
            handler!!.removeCallbacks(mRunnable)
        }
        audioPlayer.stopPlay()
        if (resetProgress) {
            sbAudioProgress.progress = 0
            playerCurrentPosition = 0
            tvAudioTimer.setText(R.string.initial_timer_state)
            return
        }
        playerCurrentPosition = audioPlayer.currentPosition
        tvAudioTimer.text = getHumanTimeText(playerCurrentPosition.toLong())
    }

    /**
     * Binds the field and returns the shared view. The stored value decides between player and
     * recorder, and editability decides what the user can change.
     */
    override fun render(mInstance: CustomField): View {
        this.mInstance = mInstance
        mInstance.setListener(this)
        setListener()
        // fleetData is whatever Utils.assign returns for fleet_data and data, and it is what gets
        // parsed below.
        val fleetData = Utils.assign(mInstance.fleet_data, mInstance.data)
        tvRequired.setVisibility(if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE)
        tvCustomFieldLabel.text = mInstance.getLabelName(mActivity)
        tvRequired.text = Restring.getString(mActivity, R.string.required)
        var list: ArrayList<String>? = null
        // When the value is a JSON array of strings, only its first entry is used. When parsing
        // throws, the raw value is kept whole as the single entry. A null or empty result leads to
        // the recorder branch.
        try {
            list = Gson().fromJson(fleetData, object : TypeToken<ArrayList<String>>() {}.type)
        } catch (ex: Exception) {
            list = ArrayList()
            list.add(fleetData)
        }
        addAudioItem = AddAudioItem()
        if (list != null && !list.isEmpty()) {
            addAudioItem!!.setaudio(list[0])
            addAudioItem!!.event = Constants.ActionEvent.NONE
            // Both fleet_data and data are set to that single entry, so an array value is reduced
            // to one string.
            mInstance.fleet_data = addAudioItem!!.getaudio()
            mInstance.data = addAudioItem!!.getaudio()
            showPlayer()
        } else {
            // Only fleet_data is cleared here, and data is left as it was.
            mInstance.fleet_data = ""
            showRecorder()
        }
        // Editable: the audio area shows, plus the delete icon when there is a clip. Not editable
        // with a clip: the delete icon is made invisible but keeps its space. Not editable without
        // a clip: the whole area is gone.
        if (mCurrentTask.isEditable(mInstance, isEditTask)) {
            llAudio.visibility = View.VISIBLE
            // The panel checks depend on showPlayer or showRecorder having applied already.
            // runOnUiThread applies them at once when render is called on the UI thread.
            if (rlAudioPlayer!!.visibility == View.VISIBLE) {
                ivDeleteAudio.visibility = View.VISIBLE
            }
        } else if (rlAudioPlayer!!.visibility == View.VISIBLE) {
            ivDeleteAudio.visibility = View.INVISIBLE
        } else {
            llAudio.visibility = View.GONE
        }
        if (llAudio.visibility == View.GONE) {
            // Bottom padding of 16 dp replaces the hidden audio area.
            llParentLayout.setPadding(0, 0, 0, Utils.dpToPx(mActivity, 16.0f))
        }
        setListener()
        return view
    }

    /**
     * Reports NONE before render creates addAudioItem. After that it reports the item's latest
     * event, for example UPLOADING during an upload.
     */
    override fun getStatus(): Constants.ActionEvent {
        return if (addAudioItem != null) {
            addAudioItem!!.event
        } else Constants.ActionEvent.NONE
    }

    /**
     * Returns this controller object. getItemView returns the inflated view.
     */
    override fun getView(): Any {
        return this
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Rebinds the field without touching any view, so the UI still shows the state from the last
     * render.
     */
    override fun reflect(mInstance: CustomField) {
        this.mInstance = mInstance
    }

    /**
     * Goes through runOnUiThread, so network and player callbacks can call it from any thread.
     */
    fun showPlayer() {
        mActivity!!.runOnUiThread(object : Runnable {
            override fun run() {
                rlAudioPlayer!!.visibility = View.VISIBLE
                rlAudioRecorder!!.visibility = View.GONE
            }
        })
    }

    fun showRecorder() {
        mActivity!!.runOnUiThread(object : Runnable {
            override fun run() {
                rlAudioPlayer!!.visibility = View.GONE
                rlAudioRecorder!!.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Looks up every view once and links the record button to the record view. In edit mode the
     * delete icon starts invisible, and render may show it again.
     */
    private fun init() {
        mRecordView = view.findViewById(R.id.record_view)
        rlAudioPlayer = view.findViewById(R.id.rlAudioPlayer)
        rlAudioRecorder = view.findViewById(R.id.rlAudioRecorder)
        val recordButton = view.findViewById<RecordButton>(R.id.recordBtn)
        ivDeleteAudio = view.findViewById(R.id.ivDeleteAudio)
        ibStartPlayer = view.findViewById(R.id.ibStartPlayer)
        sbAudioProgress = view.findViewById(R.id.sbAudioProgress)
        tvAudioTimer = view.findViewById(R.id.tvAudioTimer)
        tvRequired = view.findViewById(R.id.tvRequired)
        rlAudioUploading = view.findViewById(R.id.rlAudioUpload)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        llAudio = view.findViewById(R.id.llAudio)
        llParentLayout = view.findViewById(R.id.llParentLayout)
        recordButton.setRecordView(mRecordView)
        if (isEditTask) {
            ivDeleteAudio.visibility = View.INVISIBLE
        }
    }

    /**
     * Puts the view in its idle state: progress zeroed, upload overlay hidden, play button
     * visible.
     */
    private fun setDefault() {
        stopAudioPlayer(true)
        Utils.setVisibility(View.GONE, rlAudioUploading)
        Utils.setVisibility(View.VISIBLE, ibStartPlayer)
    }

    /**
     * Clears the field at once and resets the player, then removes the clip either through the
     * Realm cache or through the custom-field API with status delete. Without network or caching
     * it returns before changing the field.
     */
    fun deleteAudio() {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) {
            return
        }
        AppManager.getInstance().logFirebaseEvent("delete_custom_field_audio")
        // The URL is captured before updateCustomField clears the field, and both the cache path
        // and the API path use this copy.
        val audioUrl: String = Utils.assign(mInstance!!.fleet_data)
        updateCustomField("")
        stopAudioPlayer(true)
        tvRequired.setVisibility(if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE)
        // In caching mode the delete is only recorded locally, through RealmOperations.deleteAudio
        // and a task update, and no request is sent.
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            com.obvalin.utility.Log.e(
                TAG,
                "Delete" + audioUrl + " " + mInstance!!.label + " " + mCurrentTask!!.job_id
            )
            RealmOperations.deleteAudio(
                mActivity,
                audioUrl,
                mInstance,
                "delete",
                Utils.assign(mCurrentTask!!.job_id),
                audioUrl
            )
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask)
            return
        }
        // Unlike the upload, the level params here are built with the old URL, and status delete
        // marks the request as a removal.
        val paramsAccordingToLevel = mInstance!!.getParamsAccordingToLevel(CommonParamJson.Builder(), audioUrl)
        paramsAccordingToLevel
            .add(
                "access_token",
                Dependencies.getAccessToken(mActivity)
            )
            .add("job_id", mCurrentTask!!.job_id)
            .add("lat", LocationUtils.getLATITUDE(mActivity))
            .add("status", "delete")
            .add(
                "lng",
                LocationUtils.getLONGITUDE(mActivity)
            )
        RestClient.getApiInterface(mActivity)
            .updateCustomFields(paramsAccordingToLevel.build().map)
            .enqueue(object : ResponseResolver<CommonResponse>(mActivity, true, true) {
                // On success the task is refreshed in Realm if it exists, and the local file at
                // audioFilePath is deleted.
                override fun success(commonResponse: CommonResponse) {
                    RealmOperations.updateTaskIfExist(mActivity, mCurrentTask)
                    Utils.deleteFile(File(audioFilePath))
                }

                override fun failure(error: APIError<*>) {
                    // When this status code calls for caching, the delete is recorded in Realm
                    // just as in the offline branch, and the cleared value stays.
                    if (AppManager.getInstance().isCachingRequiredForTask(
                            mActivity,
                            error.statusCode
                        )
                    ) {
                        updateCustomField("")
                        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask)
                        Log.e(
                            TAG,
                            "Delete$audioUrl ${mInstance!!.label} ${mCurrentTask!!.job_id}"
                        )
                        RealmOperations.deleteAudio(
                            mActivity,
                            audioUrl,
                            mInstance,
                            "delete",
                            Utils.assign(mCurrentTask!!.job_id),
                            audioUrl
                        )
                        return
                    }
                    // Otherwise the old URL is put back and the player shown again, so the field
                    // matches the server.
                    updateCustomField(audioUrl)
                    tvRequired.setVisibility(
                        if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
                    )
                    showPlayer()
                    val universalPojo =
                        error.toResponseModel(UniversalPojo::class.java)
                    // A response marking the job as removed is passed to the host through
                    // onTaskDeleted.
                    if (universalPojo != null && mActivity != null && universalPojo.isJobRemoved) {
                        customViewListener.onTaskDeleted(error.message)
                    }
                }
            })
    }

     /**
      * Writes fleet_data and data together so both stay equal. An empty string clears the field.
      */
     fun updateCustomField(fileUrl: String) {
        mInstance!!.fleet_data = fileUrl
        mInstance!!.data = fileUrl
    }

    /**
     * Splits milliseconds into whole minutes and the leftover seconds. 125000 ms gives 2 minutes
     * and 125 − 120 = 5 seconds, shown as 02:05. Minutes are not capped, so 3700000 ms shows as
     * 61:40.
     */
    private fun getHumanTimeText(milliseconds: Long): String {
        return String.format(
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(milliseconds),
            TimeUnit.MILLISECONDS.toSeconds(milliseconds)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        )
    }

    /**
     * Checks the size, then marks the field as uploading. In caching mode it stores the local
     * path. Otherwise it sends the file through updateImage to task_images, and the returned URL
     * goes to apiUploadAudioField.
     */
    private fun uploadCustomFieldAudio(audioFilePath: String) {
        val audioFile = File(audioFilePath)
        Log.e(TAG, "File Size :: " + Utils.getFileSizeinKB(audioFile))
        // A file that is too large only triggers the snackbar, and the event, overlay and field
        // value stay as they were.
        if (!isFileSizeValid(audioFile)) {
            startSnackbar()
            return
        }
        // Delete stays disabled until every upload outcome re-enables it.
        ivDeleteAudio!!.isEnabled = false
        AppManager.getInstance().logFirebaseEvent("add_custom_field_audio")
        rlAudioUploading!!.visibility = View.VISIBLE
        ibStartPlayer.visibility = View.GONE
        tvRequired!!.visibility =
            if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
        addAudioItem!!.event = Constants.ActionEvent.UPLOADING
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            cacheUploadAudioField(audioFilePath)
        } else AppManager.getInstance().updateImage(
            mActivity,
            audioFilePath,
            "task_images",
            object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiUploadAudioField(url)
                }

                // When caching has become required by the time of the error, the local file is
                // stored instead. Otherwise the field is marked FAILED and a snackbar is shown.
                override fun onError(error: String) {
                    if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
                        cacheUploadAudioField(audioFilePath)
                        return
                    }
                    uploadRetryCount = 0
                    rlAudioUploading!!.visibility = View.GONE
                    ibStartPlayer.visibility = View.VISIBLE
                    addAudioItem!!.event = Constants.ActionEvent.FAILED
                    ivDeleteAudio.isEnabled = true
                    Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), 0)
                    tvRequired.setVisibility(
                        if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
                    )
                }
            })
    }

    /**
     * Reports an already uploaded URL to the custom-field API under custom_url. The level params
     * are built with an empty value, unlike deleteAudio, which passes the URL.
     */
    private fun apiUploadAudioField(
        audioUrl: String
    ) {
        val paramsAccordingToLevel =
            mInstance!!.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
        paramsAccordingToLevel
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("job_id", mCurrentTask!!.job_id)
            .add("lat", LocationUtils.getLATITUDE(mActivity))
            .add("custom_url", audioUrl)
            .add(
                "lng",
                LocationUtils.getLONGITUDE(mActivity)
            )
        val apiInterface = RestClient.getApiInterface(mActivity)
        val jsonRequest = paramsAccordingToLevel.build()
        val call = apiInterface.updateCustomFields(jsonRequest.map)
        call.enqueue(object : ResponseResolver<CommonResponse>(mActivity, false, false) {
            // On success the URL goes onto the field and the item, the event becomes
            // SUCCESSFULLY_UPLOADED, delete is re-enabled, and the task is refreshed in Realm if
            // it exists.
            override fun success(commonResponse: CommonResponse) {
                uploadRetryCount = 0
                updateCustomField(audioUrl)
                AppManager.getInstance().logFirebaseEvent("audio_successfully_uploaded")
                rlAudioUploading!!.visibility = View.GONE
                ibStartPlayer.visibility = View.VISIBLE
                addAudioItem!!.setaudio(audioUrl)
                addAudioItem!!.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                ivDeleteAudio.isEnabled = true
                RealmOperations.updateTaskIfExist(mActivity, mCurrentTask)
                tvRequired.setVisibility(
                    if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
                )
            }

            override fun failure(error: APIError<*>) {
                if (AppManager.getInstance().isCachingRequiredForTask(mActivity, error.statusCode)) {
                    // Here cacheUploadAudioField gets the uploaded URL, whereas
                    // uploadCustomFieldAudio passes the local file path.
                    cacheUploadAudioField(audioUrl)
                } else {
                    // Retries only for status 900 or a request error, at most three times
                    // (uploadRetryCount runs 0 to 2 before the third increment stops it). The
                    // clip is uploaded already, so the retry sends its URL again.
                    if (uploadRetryCount < 3 && (error.statusCode == 900 || error.statusCode
                            == Codes.StatusCode.REQUEST_ERROR.statusCode)
                    ) {
                        AppManager.getInstance().logFirebaseEvent("audio_upload_failed")
                        uploadRetryCount++
                        apiUploadAudioField(audioUrl)
                        return
                    } else {
                        uploadRetryCount = 0
                        rlAudioUploading!!.visibility = View.GONE
                        ibStartPlayer.visibility = View.VISIBLE
                        addAudioItem!!.event = Constants.ActionEvent.FAILED
                        ivDeleteAudio.isEnabled = true
                        Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), 0)
                        tvRequired.setVisibility(
                            if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
                        )
                    }
                }
                // Runs after the cache branch and after a final failure. Only a retry returns
                // before it.
                val universalPojo =
                    error.toResponseModel(UniversalPojo::class.java)
                if (universalPojo != null && mActivity != null && universalPojo.isJobRemoved) {
                    customViewListener.onTaskDeleted(error.message)
                }
            }
        })
    }

    /**
     * Treats caching as a finished upload: the event is SUCCESSFULLY_UPLOADED,
     * setNeedsUpdate(false) is called, and the given path becomes the field value. The task is
     * then saved and an audio_added record is inserted with that path in both path arguments,
     * before the overlay is cleared.
     */
    private fun cacheUploadAudioField(audioFilePath: String) {
        mInstance!!.setNeedsUpdate(false)
        addAudioItem!!.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        Log.e(TAG, "Insert" + audioFilePath + " " + mInstance!!.label + " " + mCurrentTask!!.job_id)
        uploadRetryCount = 0
        updateCustomField(audioFilePath)
        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask)
        RealmOperations.insertAudio(
            mActivity, mInstance, "audio_added", mCurrentTask!!.job_id,
            audioFilePath, audioFilePath
        )
        rlAudioUploading!!.visibility = View.GONE
        ibStartPlayer.visibility = View.VISIBLE
        ivDeleteAudio.isEnabled = true
        tvRequired.setVisibility(
            if (mCurrentTask!!.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
        )
    }

    /**
     * Shows the size error anchored to this field's view for 2000 ms, overriding LENGTH_SHORT,
     * with centred text up to three lines on the error background.
     */
    private fun startSnackbar() {
        val snackbar = Snackbar.make(
            view, Restring.getString(
                mActivity, R.string.file_size_is_too_large
            ), Snackbar.LENGTH_SHORT
        )
            .setDuration(2000)
        val snackbarView = snackbar.view
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.maxLines = 3
        textView.gravity = Gravity.CENTER_HORIZONTAL
        // textAlignment exists only from API 17, while gravity above centres the text on older
        // versions.
        if (Build.VERSION.SDK_INT >= 17) {
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        textView.setTextAppearance(mActivity, R.style.CustomTextAppearance_Light)
        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.white))
        snackbarView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_bg_color_error))
        snackbar.show()
    }

    /**
     * Local path for this field's clip: the audio directory plus uniqueId plus .mp3, for example
     * Note_42.mp3 for label Note on job 42.
     */
    val audioFilePath: String
        get() = Utils.getDirectory(Constants.FileType.AUDIO_FILE).toString() + File.separator + uniqueId + ".mp3"

    /**
     * Created on first use and then reused, so start and stop calls reach the same recorder.
     */
    private val audioRecorder: AudioRecorder
        private get() {
            if (mAudioRecorder == null) {
                mAudioRecorder = AudioRecorder(mActivity)
            }
            return mAudioRecorder!!
        }

    /**
     * Compares the result of Utils.getFileSizeinKB with AUDIO_SIZE using a strict less-than, so a
     * size equal to AUDIO_SIZE is rejected.
     */
    private fun isFileSizeValid(file: File): Boolean {
        return Utils.getFileSizeinKB(file) < AUDIO_SIZE
    }

    /**
     * Requests storage read, storage write and audio recording together. The recorder and player
     * methods do nothing while it returns false.
     */
    private fun checkPermission(): Boolean {
        return AppManager.getInstance().askUserToGrantPermission(
            mActivity, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            ),
            null, 7
        )
    }

    /**
     * Label and job id joined by an underscore. It names both the recording and the file that
     * audioFilePath points to.
     */
    private val uniqueId: String
        private get() = mInstance!!.label + "_" + mCurrentTask!!.job_id

    /**
     * Created and reset on first use only, so position and duration always come from one player.
     */
    val audioPlayer: AudioPlayer
        get() {
            if (mAudioPlayer == null) {
                mAudioPlayer = AudioPlayer(mActivity)
                mAudioPlayer!!.reset()
            }
            return mAudioPlayer!!
        }

    /**
     * Sets the seek bar range to the clip duration and starts a loop that copies the player
     * position into the seek bar and the timer. Any earlier loop is removed first, so only one
     * runs at a time.
     */
    fun setAudioProgress() {
        Log.e(TAG, "Duration :: " + audioPlayer.duration)
        sbAudioProgress!!.max = audioPlayer.duration
        if (handler != null && mRunnable != null) {
            handler!!.removeCallbacks(mRunnable!!)
        }
        // The no-argument Handler binds to the looper of the calling thread, the one that
        // delivered onStart.
        handler = Handler()
        mRunnable = object : Runnable {
            override fun run() {
                sbAudioProgress!!.progress = audioPlayer.currentPosition
                tvAudioTimer!!.text = getHumanTimeText(audioPlayer.currentPosition.toLong())
                // Reposts itself with no delay, so the updates keep running until stopAudioPlayer
                // removes the callbacks.
                handler!!.postDelayed(mRunnable, 0)
            }
        }
        handler!!.postDelayed(mRunnable, 0)
        sbAudioProgress!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user move the player. Progress set by the loop has fromUser
                // false and is ignored.
                if (fromUser) {
                    audioPlayer.currentPosition = progress
                }
            }
        })
    }

    companion object {
        /**
         * Upper size limit checked in isFileSizeValid against the result of Utils.getFileSizeinKB.
         */
        private const val AUDIO_SIZE = 4500
    }
}
