/*
 * Shows one date or date-time custom field of a task as an inflated row, lets the user pick a new
 * value and saves it. render parses the stored value into the year, month, day, hour and minute
 * fields and shows it in the app's date format. onDateSet receives the picked date and either
 * saves it or, for date-time types, opens showTimePicker, whose result arrives in onTimeSet. Both
 * paths end in performSaveAction, which stores the value locally, caches it to Realm for later
 * sync, or sends it to the server. The row's click listener is removed before a save and attached
 * again when the save ends, and event records the save state that getStatus reports.
 */
package com.obvalin.customview

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.Calendar
import java.util.Locale

/**
 * The host must be an Activity, because the init block inflates the layout through it with a
 * non-null assertion; the picker callbacks come back to this object.
 */
class CustomFieldCalendarView(private val customViewListener: CustomViewListener) : CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private val view: View
    /**
     * Used as the fragment tag when the time picker is shown.
     */
    private val TAG = CustomFieldCalendarView::class.java.simpleName
    private val imgLock: ImageView
    internal val vProgress: ProgressBar
    internal val rootCustomFieldCalendar: RelativeLayout
    internal val tvCustomFieldLabel: TextView
    internal val tvCustomFieldValue: TextView
    internal val tvRequired: TextView
    private val mLocale: Locale

    /**
     * Set by render and replaced by reflect; most methods assert it is non-null, so render must
     * run before any picker callback.
     */
    var customField: CustomField? = null
    /**
     * Read once at construction; render, setEditableStatus and the network save assert it is
     * non-null.
     */
    private val task: Task? = customViewListener.currentTask
    /**
     * Zero-based as in Calendar: render subtracts 1 from the stored figure, and onDateSet stores
     * the picker's monthOfYear as it comes, so "2024/03/15" gives month 2.
     */
    var month: Int =0
    var year: Int=0
    var day: Int=0
    private var hour: Int=0
    private var minute: Int=0
    /**
     * Text last shown as the saved value; the picker callbacks compare new text with it to skip an
     * unchanged value, and rejected or failed saves restore it.
     */
    var currentDate = ""
    /**
     * Null until a save starts, UPDATING while a request is in flight, then SUCCESSFUL or FAILED.
     */
    var event :Constants.ActionEvent? = null

    var activity : Activity? =null
    var taskDetailsActivity: TaskDetailsActivity? = null
    var editTaskActivity: EditTaskActivity? = null
    var isEditTask = false

    /**
     * Each read builds a new CustomFieldCalendarViewListener, so every setOnClickListener call
     * gets a fresh instance.
     */
    val listener: View.OnClickListener
        get() = CustomFieldCalendarViewListener(this)

    init {
        // If the host is not an Activity, activity stays null and the inflation below throws.
        if(customViewListener is Activity) {
            activity = customViewListener
        }

        if (customViewListener is TaskDetailsActivity) {
            taskDetailsActivity = customViewListener
        }

        if (customViewListener is EditTaskActivity) {
            editTaskActivity = customViewListener
        }

        // isEditTask sends performSaveAction down the local-only path and is passed to
        // isShowRequired.
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }

        // Inflated with no parent, so the caller attaches the view returned by getItemView or
        // render.
        view = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_custom_field_calendar, null)
        imgLock = view.findViewById(R.id.imgLock)
        vProgress = view.findViewById(R.id.vProgress)
        rootCustomFieldCalendar = view.findViewById(R.id.rootCustomFieldCalendar)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue)
        tvRequired = view.findViewById(R.id.tvRequired)
        tvRequired.text = Restring.getString(activity,R.string.required)
        tvCustomFieldValue.hint = Restring.getString(activity,R.string.tap_to_insert_date_text)
        mLocale = Dependencies.getLocale(activity)
    }

    override fun getItemView(): View {
        return view
    }

    override fun render(instance: CustomField): View {
        customField = instance
        instance.setListener(this)

        val calendar = Calendar.getInstance()
        // These three types carry a time; every other type is parsed as a date only. onDateSet
        // checks the same three names.
        val isDateWithTimeCF = customField!!.data_type == "Date-Time"
                || customField!!.data_type == "Datetime-Future"
                || customField!!.data_type == "Datetime-Past"

        tvCustomFieldLabel.text = instance.getLabelName(activity)
        // fleet_data is the field the save paths write, so a saved value is read back here on the
        // next render.
        var date = Utils.assign(customField!!.fleet_data, customField!!.data)

        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE

        // Null, empty and "Invalid date" all count as no value, leaving the hint visible.
        if (date == null || date.isEmpty() || date.equals("Invalid date",true)) {
            date = ""
        }

        currentDate = date

        if (currentDate.isNotEmpty()) {
            try {
                if (isDateWithTimeCF) {
                    // Expects "date time marker", e.g. "2024/03/15 02:30 PM": the parts are
                    // "2024/03/15", "02:30" and "PM", and parseDateAs turns "02:30 PM" into
                    // "14:30". A value with fewer parts throws and lands in the catch.
                    val dateTimeArray = currentDate.split(" ".toRegex()).toTypedArray()
                    val timeArray = dateTimeArray[1].split(":".toRegex()).toTypedArray()
                    val changedTime = DateUtils.getInstance().parseDateAs(dateTimeArray[1] + " " + dateTimeArray[2], "hh:mm aa", "HH:mm")
                    val timeRawArray = changedTime.split(":".toRegex()).toTypedArray()
                    // The separator is "/" if any appears, else "-", so "2024/03/15" and
                    // "2024-03-15" both split as year, month, day.
                    val dateArray = dateTimeArray[0].split(if (currentDate.contains("/")) "/" else "-").toTypedArray()


                    year = Utils.toInt(dateArray[0])
                    month = Utils.toInt(dateArray[1]) - 1
                    day = Utils.toInt(dateArray[2])
                    // hour takes the 24-hour figure used for the calendar, as the time picker
                    // that showTimePicker presets with it reads its hour as one of the day.
                    hour = Utils.toInt(timeRawArray[0])
                    minute = Utils.toInt(timeArray[1])

                    // With the example above the calendar holds 15 March 2024, 14:30, which is
                    // then shown in the app's date-and-time format.
                    calendar.set(year, month, day, Utils.toInt(timeRawArray[0]), Utils.toInt(timeRawArray[1]))
                    currentDate = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateAndTimeFormat(activity), mLocale)
                } else {

                    // Date-only values such as "2024-03-15" give year 2024, month 2 and day 15.
                    val dateArray = currentDate.split(if (currentDate.contains("/")) "/" else "-").toTypedArray()

                    year = Utils.toInt(dateArray[0])
                    month = Utils.toInt(dateArray[1]) - 1
                    day = Utils.toInt(dateArray[2])

                    calendar.set(year, month, day)

                    currentDate = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateFormat(activity),mLocale)
                }
            } catch (e: Exception) {
                currentDate = ""
                year =0
                month=0
                day=0
                hour=0
                minute=0
            }

        }

        setEditableStatus()
        tvCustomFieldValue.text = currentDate
        return view
    }

    /**
     * Locked fields show the lock icon and get no click listener; editable ones get a fresh
     * listener.
     */
    private fun setEditableStatus() {
        val isEditable = task!!.isEditable(customField, activity is EditTaskActivity)
        if (!isEditable) {
            if (Utils.assign(customField!!.fleet_data, customField!!.data).trim { it <= ' ' }.isEmpty()) {
                tvCustomFieldValue.text = "-"
            }
            imgLock.visibility = View.VISIBLE
            rootCustomFieldCalendar.isEnabled = false
        } else {
            imgLock.visibility = View.GONE
            rootCustomFieldCalendar.isEnabled = true
            rootCustomFieldCalendar.setOnClickListener(listener)
        }
    }


    /**
     * dateInEnglish is the fixed-pattern value stored and sent; dateInLocale is the display text.
     * Callers clear the click listener first, and each path below attaches it again.
     */
    private fun performSaveAction(dateInEnglish : String,dateInLocale : String) {
        // On the edit screen the value is only kept on the field object, with no request and no
        // database write.
        if(isEditTask) {
            customField!!.fleet_data = dateInEnglish
            customField!!.setNeedsUpdate(false)
            vProgress.visibility = View.INVISIBLE
            currentDate = dateInLocale

            rootCustomFieldCalendar.setOnClickListener(listener)
            return
        }

        // When caching is required, the value goes straight to the local database and is marked
        // for sync.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            event = Constants.ActionEvent.SUCCESSFUL
            updateCfAndDb(dateInEnglish)
            return
        }

        vProgress.visibility = View.VISIBLE
        event = Constants.ActionEvent.UPDATING
        // The CustomField adds its own parameters for its level; the token, job id and device
        // location are added after.
        val paramsBuilder = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), dateInEnglish)
        paramsBuilder.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
        val commonParams = paramsBuilder.build()
        val call = RestClient.getApiInterface(activity).updateCustomFields(commonParams.map)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL
                customField!!.fleet_data = dateInEnglish
                customField!!.setNeedsUpdate(false)
                vProgress.visibility = View.INVISIBLE
                rootCustomFieldCalendar.setOnClickListener(listener)
                // Runs only after the server accepted the value, so the local copy matches the
                // server.
                RealmOperations.updateTaskIfExist(activity, task)
                currentDate = dateInLocale
                tvRequired.visibility = if (!task!!.isShowRequired(customField, isEditTask)) View.GONE else View.VISIBLE
            }

            // A failure status that still qualifies for caching is treated as a local save;
            // otherwise event becomes FAILED and the old text comes back. Either way the spinner
            // hides and taps work again.
            override fun failure(error: APIError<*>) {
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                    event = Constants.ActionEvent.SUCCESSFUL
                    updateCfAndDb(dateInEnglish)
                } else {
                    event = Constants.ActionEvent.FAILED
                    tvCustomFieldValue.text = currentDate
                }
                rootCustomFieldCalendar.setOnClickListener(listener)
                vProgress.visibility = View.INVISIBLE
                val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                // If the error body marks the job as removed, the host is told through
                // onTaskDeleted.
                if (universalPojo != null && activity != null && universalPojo.isJobRemoved) {
                    customViewListener.onTaskDeleted(error.message)
                }
            }
        })
    }

    /**
     * Marks the field for sync and stamps the update time as "yyyy-MM-dd HH:mm:ss", so the value
     * can be sent later, then writes the task to Realm.
     */
    fun updateCfAndDb(data: String) {
        customField!!.fleet_data = data
        customField!!.setNeedsUpdate(false)
        customField!!.setNeedsSync(true)
        customField!!.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"))
        rootCustomFieldCalendar.setOnClickListener(listener)
        tvRequired.visibility = if (!task!!.isShowRequired(customField, isEditTask)) View.GONE else View.VISIBLE
        RealmOperations.updateRealmDatabase(activity, task)
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    /**
     * Returns this controller, not the inflated View; getItemView returns that.
     */
    override fun getView(): Any {
        return this
    }


    /**
     * The picked date is stored in the fields first, because onTimeSet and
     * selectedDateInLollipopDevices read them. For date-time types the save waits for onTimeSet,
     * and the time picker opens only while the date picker's view is shown.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)
        rootCustomFieldCalendar.isEnabled = true
        if (customField!!.data_type == "Date-Time"
                || customField!!.data_type == "Datetime-Past"
                || customField!!.data_type == "Datetime-Future") {
            if(view.isShown) {
                showTimePicker()
            }
        } else {
            // The stored value always uses "yyyy/MM/dd", whatever the locale, which render's split
            // can read back.
            val formattedDateInEnglish = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd")
            var formattedDateInLocale = DateUtils.getInstance().getFormattedDate(calendar.time,Dependencies.getDateFormat(activity),mLocale)

            // Only on API levels 21 and 22 does the shown text come from the getter, which also
            // applies the Today, Future and Past rules; a rejected pick returns currentDate, so
            // the check below ends without saving.
            if(Config.DEVICE_API_LEVEL == 21 || Config.DEVICE_API_LEVEL == 22) {
                formattedDateInLocale = selectedDateInLollipopDevices
            }

            tvCustomFieldValue.text = formattedDateInLocale

            // Unchanged text means an unchanged value, so no save is made.
            if(formattedDateInLocale == currentDate) {
                return
            }

            // Cleared so that no second tap starts during the save.
            rootCustomFieldCalendar.setOnClickListener(null)
            performSaveAction(formattedDateInEnglish,formattedDateInLocale)
        }
    }

    // Checks the picked date against the task date and falls back to the current value when it is not allowed
    private val selectedDateInLollipopDevices: String
        get() {
            val cal = Calendar.getInstance()
            cal.time = customViewListener.currentTask!!.getOnlyDateOfTask(activity)
            // The picked date at the task date's midnight, so the two compare as dates.
            val selectedDateCal = cal.clone() as Calendar
            selectedDateCal.set(year, month, day)
            // Month is made one-based again, so year 2024, month 2, day 15 gives "3/15/2024".
            var formatedDate = (month + 1).toString() + "/" + day + "/" + year

            when (customField!!.data_type) {
                "Date-Today" -> if (year != cal.get(Calendar.YEAR) || month != cal.get(Calendar.MONTH) || day != cal.get(Calendar.DAY_OF_MONTH)) {
                    formatedDate = currentDate
                    Utils.snackBar(activity, Restring.getString(activity,R.string.please_select_today_date), tvCustomFieldLabel, 0)
                }

                "Date-Future" -> if (selectedDateCal.before(cal)) {
                    formatedDate = currentDate
                    Utils.snackBar(activity,Restring.getString(activity, R.string.please_select_future_date), tvCustomFieldLabel, 0)
                }

                "Date-Past" -> if (selectedDateCal.after(cal)) {
                    formatedDate = currentDate
                    Utils.snackBar(activity, Restring.getString(activity,R.string.please_select_past_date), tvCustomFieldLabel, 0)
                }
            }
            return formatedDate
        }

    /**
     * hour is 0 to 23 from the picker. The fields change before the checks, so a rejected pick
     * still leaves its time in them.
     */
    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        this.hour = hour
        this.minute = minute
        Log.i("Hour","=="+hour)
        Log.i("Hour","=="+Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        Log.i("Data type","=="+customField!!.data_type)
        var backToPreviousDate = false
        when (customField!!.data_type) {
            "Datetime-Future" -> {
                // A future date-time is rejected when its minute is before the current one.
                val picked = Calendar.getInstance()
                picked.set(year, month, day, hour, minute)
                // Dividing by 60000 drops seconds, so with the clock at 14:30:45 a pick of 14:30
                // passes and 14:29 is rejected.
                backToPreviousDate = picked.timeInMillis / 60000 < Calendar.getInstance().timeInMillis / 60000

                if (backToPreviousDate) {
                    // A rejected pick restores the old text and returns without saving.
                    tvCustomFieldValue.text = currentDate
                    Utils.snackBar(activity, Restring.getString(activity,R.string.please_select_future_date_time), tvCustomFieldLabel, 0)
                    return
                }
            }

            "Datetime-Past" -> {
                // This mirrors the future check: a past date-time is rejected when its minute is
                // after the current one.
                val picked = Calendar.getInstance()
                picked.set(year, month, day, hour, minute)
                backToPreviousDate = picked.timeInMillis / 60000 > Calendar.getInstance().timeInMillis / 60000

                if (backToPreviousDate) {
                    tvCustomFieldValue.text = currentDate
                    Utils.snackBar(activity,Restring.getString(activity, R.string.please_select_past_date_time), tvCustomFieldLabel, 0)
                    return
                }
            }
        }

        val calendar = Calendar.getInstance()
        calendar.set(year, month, day, hour, minute)
        // Stored with a 12-hour clock and marker, e.g. "2024/03/15 02:30 PM", the three-part shape
        // render splits.
        val formattedDateInEnglish = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd hh:mm aa")
        val formattedDateInLocale = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateAndTimeFormat(activity),mLocale)
        tvCustomFieldValue.text = formattedDateInLocale

        // The same value picked again makes the same text, so no save is made.
        if(formattedDateInLocale == currentDate) {
            return
        }

        rootCustomFieldCalendar.setOnClickListener(null)
        performSaveAction(formattedDateInEnglish,formattedDateInLocale)
    }

    /**
     * Only the field object is replaced; the shown text stays as it was.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * The picker is preset only when both hour and minute are above zero, and it is shown only on
     * the two host types checked below.
     */
    private fun showTimePicker() {
        val timePickerFragment = TimePickerFragment()
        val is24Format = Dependencies.is24HourFormat(activity)
        timePickerFragment.setIs24Format(is24Format)
        timePickerFragment.setListener(this)
        if (hour > 0 && minute > 0) {
            timePickerFragment.setHour(hour)
            timePickerFragment.setMinute(minute)
        }
        if (customViewListener is TaskDetailsActivity){
            timePickerFragment.show(taskDetailsActivity!!.getSupportFragmentManager(), TAG)
        }

        if (customViewListener is EditTaskActivity){
            timePickerFragment.show(editTaskActivity!!.getSupportFragmentManager(), TAG)
        }
    }
}
