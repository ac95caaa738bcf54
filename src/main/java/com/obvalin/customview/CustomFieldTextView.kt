/*
 * Drives one inflated row that displays and edits a single text-like custom field of a task,
 * covering Email, Telephone, URL, Number and Barcode variants. render binds a CustomField, fills
 * the label, value, hint, input type and icon from its data_type, and decides between a locked
 * display and an editable one. Taps on the edit/save areas go through resolveEditSaveAction: it
 * either switches the row into edit mode or calls performSaveAction. A save validates the text,
 * then keeps it in memory on the edit-task screen, writes it to Realm when caching applies, or
 * sends updateCustomFields and settles the field on the response. While typing, the TextWatcher
 * callbacks copy each change into the CustomField, and getStatus reports the resulting event.
 */
package com.obvalin.customview

import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Shows Text custom field according to access levels.
 */
class CustomFieldTextView(private val customViewListener: CustomViewListener) : TextWatcher, CustomField.Listener {

    /**
     * Set by render and replaced by reflect. Most methods dereference it with !!, so render must
     * run before any click, save or barcode call.
     */
    private var customField: CustomField? = null
    /**
     * Holds the listener only when it is an Activity, and stays null otherwise. Every string
     * lookup, keyboard call, Realm write and network call receives this value.
     */
    private var activity: Activity? = null
    private var task: Task? = null
    private var view: View? = null
    /**
     * True when hosted by EditTaskActivity. In that case a save stays local, and the flag is
     * passed to isEditable and isShowRequired.
     */
    private val isEditTask: Boolean
    private var imgLock: ImageView? = null
    private var rlEdit: RelativeLayout? = null
    private var llEditSave: LinearLayout? = null
    private var vEdit: View? = null
    private var vSave: View? = null
    private var vProgress: ProgressBar? = null
    private var tvCustomFieldLabel: TextView? = null
    private var tvRequired: TextView? = null
    private var tvCustomFieldValue: TextView? = null
    private var etCustomFieldValue: EditText? = null
    private var vCustomFieldIcon: ImageView? = null
    /**
     * The value currently treated as saved. Saves compare against it to skip unchanged text, and
     * onTextChanged compares against it to set needsUpdate.
     */
    var lastData: String? = null

    private var dataType: String? = null
    /**
     * Returned by getStatus. It is NONE for an empty editable field, UPDATING while a request is
     * in flight, and SUCCESSFUL or FAILED once a save settles.
     */
    private var event: Constants.ActionEvent? = null

    init {
        if (customViewListener is Activity) {
            this.activity = customViewListener
        }
        this.task = customViewListener.currentTask
        // Inflated without a parent; the caller attaches the view that render returns.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_text, null)
        isEditTask = customViewListener is EditTaskActivity
        imgLock = view!!.findViewById(R.id.imgLock)
        rlEdit = view!!.findViewById(R.id.rlEdit)
        llEditSave = view!!.findViewById(R.id.llEditSave)
        vEdit = view!!.findViewById(R.id.vEdit)
        vSave = view!!.findViewById(R.id.vSave)
        vProgress = view!!.findViewById(R.id.vProgress)
        tvCustomFieldLabel = view!!.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view!!.findViewById(R.id.tvRequired)
        tvCustomFieldValue = view!!.findViewById(R.id.tvCustomFieldValue)
        etCustomFieldValue = view!!.findViewById(R.id.etCustomFieldValue)
        vCustomFieldIcon = view!!.findViewById(R.id.vCustomFieldsIcon)
        setStrings()
    }


    private fun setStrings() {
        tvRequired!!.text = Restring.getString(activity, R.string.required)
        etCustomFieldValue!!.hint = Restring.getString(activity, R.string.add_text_here_text)
    }

    override fun render(customField: CustomField): View {
        this.customField = customField
        this.customField!!.setListener(this)
        tvCustomFieldLabel!!.text = customField.getLabelName(activity)
        // Drops any text watchers left on the EditText from a previous render
        try {
            // addTextChangedListener below appends to this list, so rendering the same instance
            // twice would otherwise register this watcher twice. The reflective reset clears every
            // watcher on the EditText, not only this one; if the field is missing, the stack trace
            // is printed and render goes on.
            val field = TextView::class.java.getDeclaredField("mListeners")
            field.isAccessible = true
            field.set(etCustomFieldValue, null)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // dataType is matched as an exact string against "Email", "Telephone", "URL", "Number" and
        // "Barcode". Any other value keeps the layout's default input type and icon, and gets no
        // tap action.
        dataType = Utils.assign(customField.data_type, "", "text")
        // Joins add_text, the type name and here_text with single spaces; for dataType "URL" the
        // middle word is "URL". Barcode fields use enter_manually_here as the hint instead.
        val addText = Restring.getString(activity, R.string.add_text) + " " + dataType + " " + Restring.getString(activity, R.string.here_text)
        val hint = if (dataType == "Barcode") Restring.getString(activity, R.string.enter_manually_here) else addText
        // The starting value comes from fleet_data, data and updatedValue through nested
        // Utils.assign calls; it is then written back to updatedValue.
        lastData = Utils.assign(Utils.assign(customField.fleet_data, customField.data), customField.updatedValue)
        tvRequired!!.visibility = if (task!!.isShowRequired(this.customField!!, isEditTask)) View.VISIBLE else View.GONE
        // Filled before the watcher is attached at the end of render. Otherwise this setText would
        // show the save icon and flag the field as needing an update.
        etCustomFieldValue!!.setText(lastData)
        this@CustomFieldTextView.customField!!.setUpdatedValue(lastData)
        etCustomFieldValue!!.hint = hint
        tvCustomFieldValue!!.hint = hint
        Utils.adjustCursor(etCustomFieldValue!!)
        Utils.bindFocusChangeListener(etCustomFieldValue!!)
        when (dataType) {
            "Email" -> {
                etCustomFieldValue!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                vCustomFieldIcon!!.setBackgroundResource(R.drawable.custom_field_email_icon)
            }
            "Telephone" -> {
                etCustomFieldValue!!.inputType = InputType.TYPE_CLASS_PHONE
                vCustomFieldIcon!!.setBackgroundResource(R.drawable.custom_field_call_icon)
            }
            "URL" -> vCustomFieldIcon!!.setBackgroundResource(R.drawable.custom_field_url_icon)
            "Number" -> {
                etCustomFieldValue!!.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                vCustomFieldIcon!!.setBackgroundResource(R.drawable.custom_field_display_number)
            }
            "Barcode" -> vCustomFieldIcon!!.setBackgroundResource(R.drawable.scanner)
        }

        // In display mode, tapping the read-only text opens the dialer, the mail app or a browser
        // for those three types. Empty text does nothing, and any exception, including a null
        // lastData, is only printed.
        tvCustomFieldValue!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    if (lastData!!.isEmpty()) {
                        return
                    }
                    when (dataType) {
                        "Telephone" -> Utils.openCallDialer(activity, lastData)
                        "Email" -> Utils.openEmailApp(activity, "", lastData, "")
                        "URL" -> Utils.redirectUserToUrl(activity, lastData)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        llEditSave!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                resolveEditSaveAction()
            }
        })

        // Computed once for the lock icon. The same isEditable check is repeated for rlEdit below
        // and again inside enableControls.
        val isLockRequired = !task!!.isEditable(this.customField!!, isEditTask)
        // Every render starts in display mode with the keyboard hidden, whatever state the
        // previous render left.
        enableControls(false)
        if (isLockRequired) {
            event = Constants.ActionEvent.SUCCESSFUL
            imgLock!!.visibility = View.VISIBLE
            llEditSave!!.visibility = View.GONE

            // A locked, blank field shows "-". Because the watcher is not attached yet, this
            // placeholder never reaches the CustomField.
            if (lastData!!.trim { it <= ' ' }.isEmpty()) {
                etCustomFieldValue!!.setText("-")
                tvCustomFieldValue!!.hint = "-"
            }
        } else {
            imgLock!!.visibility = View.GONE
            // An editable field starts as NONE when empty and SUCCESSFUL when it already holds a
            // value.
            event = if (lastData!!.isEmpty()) Constants.ActionEvent.NONE else Constants.ActionEvent.SUCCESSFUL
        }
        etCustomFieldValue!!.addTextChangedListener(this)
        // The whole rlEdit area acts as a second edit/save trigger, but only while the field is
        // editable.
        if (task!!.isEditable(this.customField!!, isEditTask)) {
            rlEdit!!.isEnabled = true
            rlEdit!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.i("Click", "Click")
                    resolveEditSaveAction()
                }
            })
        } else {
            rlEdit!!.isEnabled = false
        }

        etCustomFieldValue!!.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                Utils.hideSoftKeyboard(activity, etCustomFieldValue)
            }
        }
        return view!!
    }

    /**
     * Returns the view inflated in init, even before render has bound a field.
     */
    override fun getItemView(): View? {
        return view
    }

    /**
     * Returns this wrapper rather than the Android view.
     */
    override fun getView(): Any {
        return this
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Each change shows the save icon and mirrors the text into fleet_data, data and updatedValue,
     * so the model holds unsaved text before any save. Whitespace-only input is stored as "": "
     * " becomes "", while "a " is kept as "a ". needsUpdate is true whenever the text differs from
     * lastData.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        vSave!!.visibility = View.VISIBLE
        var value = if (s.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) "" else s.toString()
        this.customField!!.setNeedsUpdate(value != lastData)
        this.customField!!.setFleet_data(value)
        this.customField!!.setData(value)
        this.customField!!.setUpdatedValue(value)
    }

    override fun afterTextChanged(s: Editable) {

        // Current date-time is set as the Custom Field's updated time
        val currentTimeStamp = DateUtils.getInstance()
                .getTodaysDate("yyyy-MM-dd HH:mm:ss")
        // Runs on every edit, including the setText done by addBarcode.
        this.customField!!.setUpdatedTimestamp(currentTimeStamp)
    }


    /**
     * While vProgress is visible a request is pending, so further taps are ignored. A visible save
     * icon means the row is in edit mode, so the tap saves; otherwise the tap enters edit mode.
     */
    private fun resolveEditSaveAction() {
        if (vProgress!!.visibility == View.VISIBLE) {
            return
        }
        if (vSave!!.visibility == View.VISIBLE) {
            performSaveAction()
        } else {
            enableControls(true)
            when (dataType) {
                "Telephone", "URL", "Email" -> {
                    etCustomFieldValue!!.visibility = View.VISIBLE
                    tvCustomFieldValue!!.visibility = View.GONE
                }
                "Barcode" -> {
                    customViewListener.setBarcodeRequestCode(525)
                    customViewListener.setCustomFieldPosition(this.customField!!)
                    val addBarcodeText = Restring.getString(activity, R.string.add_barcode)
                    customViewListener.scanBarcodePopup(addBarcodeText)
                    etCustomFieldValue!!.isEnabled = false
                }
            }
        }
    }

    /**
     * true puts the row in edit mode: focused EditText, save icon, keyboard shown, rlEdit hidden.
     * false returns it to display mode. Either way the progress bar is hidden.
     */
    internal fun enableControls(enable: Boolean) {
        etCustomFieldValue!!.isEnabled = enable
        vProgress!!.visibility = View.GONE
        if (enable) {
            etCustomFieldValue!!.visibility = View.VISIBLE
            etCustomFieldValue!!.requestFocus()
            etCustomFieldValue!!.setSelection(etCustomFieldValue!!.text.length)
            vEdit!!.visibility = View.GONE
            vSave!!.visibility = View.VISIBLE
            rlEdit!!.visibility = View.GONE
            Utils.showSoftKeyboard(activity, etCustomFieldValue)
        } else {
            when (dataType) {
                "Telephone", "URL", "Email" -> {
                    etCustomFieldValue!!.visibility = View.GONE
                    tvCustomFieldValue!!.text = etCustomFieldValue!!.text.toString()
                    tvCustomFieldValue!!.visibility = View.VISIBLE
                    if (task!!.isEditable(customField!!, isEditTask) && etCustomFieldValue!!.text.toString().isEmpty()) {
                        rlEdit!!.visibility = View.VISIBLE
                    }
                }
                else -> if (task!!.isEditable(customField!!, isEditTask)) {
                    rlEdit!!.visibility = View.VISIBLE
                }
            }

            vSave!!.visibility = View.GONE
            vEdit!!.visibility = View.VISIBLE
            Utils.hideSoftKeyboard(activity, etCustomFieldValue)
        }
    }

    /**
     * The save path depends on context. Unchanged text just leaves edit mode, invalid text stays
     * in edit mode, and the edit-task screen keeps the value in memory. Otherwise the value is
     * cached to Realm or sent to the server.
     */
    private fun performSaveAction() {
        val data = Utils.get(etCustomFieldValue)
        // For example, with lastData "abc", typing "abcd" and deleting back to "abc" closes edit
        // mode without a request.
        if (data == lastData) {
            enableControls(false)
            return
        }
        // isValid has already shown a snackbar, and the row stays in edit mode so the text can be
        // corrected.
        if (!isValid(data)) {
            return
        }
        // The value is committed only to lastData and the model. No request or Realm write happens
        // here.
        if (isEditTask) {
            lastData = data
            customField!!.fleet_data = data
            customField!!.data = data
            customField!!.setNeedsUpdate(false)
            enableControls(false)
        } else {
            // When caching applies, the value goes straight to Realm and no request is made.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                event = Constants.ActionEvent.SUCCESSFUL
                updateCustomFieldAndDb(data)
                return
            }
            // Showing vProgress makes resolveEditSaveAction ignore taps until the response
            // arrives.
            vSave!!.visibility = View.GONE
            vProgress!!.visibility = View.VISIBLE
            etCustomFieldValue!!.isEnabled = false
            event = Constants.ActionEvent.UPDATING
            val builder = CommonParamJson.Builder()
            // The field-specific parameters for data come from the CustomField; the token, job id
            // and current coordinates are appended to them.
            val paramsBuilder = customField!!.getParamsAccordingToLevel(builder, data)
            paramsBuilder.add("access_token", Dependencies.getAccessToken(activity))
            paramsBuilder.add("job_id", task!!.getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
            val apiInterface = RestClient.getApiInterface(activity)
            apiInterface.updateCustomFields(paramsBuilder.build().map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                override fun success(response: CommonResponse) {
                    // Commits the value, clears the update and sync flags, refreshes the required
                    // marker and updates the stored task.
                    event = Constants.ActionEvent.SUCCESSFUL
                    lastData = data
                    customField!!.fleet_data = data
                    customField!!.data = data
                    customField!!.setNeedsUpdate(false)
                    customField!!.setNeedsSync(false)
                    tvRequired!!.visibility = if (task!!.isShowRequired(this@CustomFieldTextView.customField!!, isEditTask)) View.VISIBLE else View.GONE
                    enableControls(false)
                    RealmOperations.updateTaskIfExist(activity, task)
                }

                override fun failure(error: APIError<*>) {
                    // The event is first FAILED. If caching applies for this status code, the
                    // value is stored locally and the event becomes SUCCESSFUL. Separately, a
                    // response marking the job as removed is reported through onTaskDeleted.
                    event = Constants.ActionEvent.FAILED
                    enableControls(false)
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                        event = Constants.ActionEvent.SUCCESSFUL
                        updateCustomFieldAndDb(data)
                    }
                    val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                    if (universalPojo != null) {
                        if (activity != null && universalPojo.isJobRemoved) {
                            customViewListener.onTaskDeleted(error.message)
                        }
                    }
                }
            })
        }
    }

    /**
     * Commits data to the model and Realm without a request. needsSync is computed before lastData
     * is overwritten: with lastData "a" and data "b" it is set true, and lastData then becomes
     * "b".
     */
    internal fun updateCustomFieldAndDb(data: String) {
        enableControls(false)
        customField!!.fleet_data = data
        customField!!.data = data
        customField!!.setNeedsUpdate(false)
        customField!!.setNeedsSync(data != lastData)
        val currentTimeStamp = DateUtils.getInstance()
                .getTodaysDate("yyyy-MM-dd HH:mm:ss")
        customField!!.setUpdatedTimestamp(currentTimeStamp)
        lastData = data
        tvRequired!!.visibility = if (task!!.isShowRequired(this@CustomFieldTextView.customField!!, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity, task!!)
    }

    /**
     * This method is used to check validation based on dataType
     *
     * @param data the value to be checked
     * @return true if valid, false otherwise
     */
    private fun isValid(data: String): Boolean {
        // Empty input is accepted for every type. Only Email, Telephone, URL and Number are
        // checked; any other type returns true.
        var isValid = true
        var baseMessage: String? = null
        if (data.isEmpty()) {
            return true
        }
        val dataType = Utils.assign(customField!!.data_type, "Text")
        when (dataType) {
            "Email" -> {
                isValid = Utils.isEmailValid(data)
                if (!isValid) {
                    baseMessage = Restring.getString(activity, R.string.please_enter_valid_email_text)
                }
            }
            "Telephone" -> {
                isValid = Utils.isValidPhoneNumber(data)
                if (!isValid) {
                    baseMessage = Restring.getString(activity, R.string.invalid_phone_number)
                }
            }
            "URL" -> {
                isValid = Utils.isUrlValid(data)
                if (!isValid) {
                    baseMessage = Restring.getString(activity, R.string.url_is_not_valid)
                }
            }
            "Number" -> {
                isValid = Utils.isNumeric(data)
                if (!isValid) {
                    baseMessage = Restring.getString(activity, R.string.enter_numeric_values_only)
                }
            }

        }
        if (!isValid) {
            // Shows the message for whichever check failed.
            Utils.snackBar(activity, baseMessage, 0)
        }
        return isValid
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    /**
     * Swaps the bound model without touching the views, so the displayed text keeps the previous
     * value until the next render.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }


    /**
     * setText fires the watcher, which updates the model and shows the save icon. The save then
     * runs straight away, as if save had been tapped.
     */
    fun addBarcode(barcode: String) {
        etCustomFieldValue!!.setText(barcode)
        etCustomFieldValue!!.setSelection(etCustomFieldValue!!.text.length)
        performSaveAction()
    }

    /**
     * Undoes the disabling done when the scan started and shows the save icon, so the next tap on
     * the row saves the typed value.
     */
    fun addBarcodeManually() {
        etCustomFieldValue!!.isEnabled = true
        etCustomFieldValue!!.requestFocus()
        vEdit!!.visibility = View.GONE
        vSave!!.visibility = View.VISIBLE
        Utils.showSoftKeyboard(activity, etCustomFieldValue)
    }

}
