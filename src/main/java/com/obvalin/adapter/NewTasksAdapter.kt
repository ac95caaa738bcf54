/*
 * Shows a list of new tasks in a RecyclerView, with header rows and task rows, and lets the user
 * accept or decline a task. A task row shows its key-value details, time and type, address, its
 * place in a linked task group, an optional distance, and an optional countdown. Accept and
 * decline send a job status change through the API and then ask NewTaskActivity to reload the
 * list. Each running countdown is kept in AppManager's shared timerList, keyed by job_id, so that
 * the constructor and refreshDataAdapterSet can cancel every timer before the adapter's data is
 * replaced.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TextInputDialog
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.NewTask
import com.obvalin.model.NewTaskData
import com.obvalin.retrofit2.ApiInterface
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * The constructor copies the caller's list into the adapter's own list, so later adds or removes
 * on the caller's list do not change what the adapter shows until refreshDataAdapterSet is called.
 */
class NewTasksAdapter(private val activity: Activity, tasksList: ArrayList<NewTask>, private var newTaskData: NewTaskData?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * One builder is reused for every key-value row. It is only read inside the loop in
     * onBindViewHolder that builds it.
     */
    private var spannableString: SpannableStringBuilder? = null
    /**
     * The rows the adapter shows. Only the constructor and the posted block in
     * refreshDataAdapterSet replace its contents.
     */
    private val tasksList: MutableList<NewTask> = ArrayList()
    /**
     * View type 1 marks header rows and NORMAL_TASK (0) marks task rows. getItemViewType picks
     * between them with isDummyTask, and onCreateViewHolder treats any type other than 0 as a
     * header.
     */
    private val DUMMY_TASK: Int
    private var NORMAL_TASK: Int = 0
    private val TAG = NewTasksAdapter::class.java.name
    private val context: Context = activity
    /**
     * Read once, when the adapter is built. A later change to fleetInfo takes effect only in a new
     * adapter.
     */
    private val isTaskView: Boolean

    /**
     * The order of the steps matters. clearCounterTimers cancels the timers still held in the old
     * map before a new empty map takes its place, so no countdown from an earlier list keeps
     * ticking unseen.
     */
    init {
        DUMMY_TASK = 1

        this.tasksList.clear()
        this.tasksList.addAll(tasksList)
        this.newTaskData = newTaskData
        clearCounterTimers()
        AppManager.getInstance().timerList = HashMap()
        isTaskView = AppManager.getInstance().fleetInfo.isTaskView()
    }

    override fun getItemViewType(position: Int): Int {
        return if (tasksList[position].isDummyTask()) {
            DUMMY_TASK

        } else NORMAL_TASK
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == NORMAL_TASK) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_new_task_item, parent, false)
            viewHolder = NewTaskViewHolder(view)
        } else {
            val dummyView = LayoutInflater.from(parent.context).inflate(R.layout.layout_header_item_list, parent, false)
            viewHolder = ListTitleViewHolder(dummyView)
        }

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val pojo: NewTask = tasksList[position]

        if (viewHolder is NewTaskViewHolder) {
            // The holder is never recycled for another position, so its cdTimer, layout params and
            // key-value rows stay tied to this row.
            viewHolder.setIsRecyclable(false)
            val joinedRowParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // A negative top margin of 20 dp pulls a last or middle linked task up toward the row
            // above it; groupStartParams, with 9 dp, is for a first or only task.
            joinedRowParams.setMargins(0, -Utils.dpToPx(context, 20F), 0, 0)


            val groupStartParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            groupStartParams.setMargins(0, Utils.dpToPx(context, 9F), 0, 0)
            // Key-value rows are built again on every bind. Without this call, a rebind would add
            // a second copy of each row.
            viewHolder.llKeyValue.removeAllViews()
            val taskType = pojo.taskType
            val m = pojo.m
            // Example: "Name|Ann|t_d|Leave at door" splits into four pieces and gives two rows,
            // "Name: Ann" and a description row with "Leave at door". If the split gives an odd
            // number of pieces, no rows are added.
            if (Utils.hasData(m)) {
                // m holds alternating key|value entries
                val messageArray = m.split("\\|".toRegex()).toTypedArray()
                if (messageArray.size % 2 == 0) {
                    run {
                        var i = 0
                        while (i < messageArray.size) {
                            val tvKeyValue = TextView(context)
                            // The key "t_d" is shown with the description string instead of the
                            // raw key.
                            spannableString = if (messageArray[i] == "t_d") {
                                SpannableStringBuilder(context.getString(R.string.description) + ": ")
                            } else {
                                SpannableStringBuilder(messageArray[i] + ": ")
                            }
                            // The span ends at length - 1, so the key and its colon are bold but
                            // the trailing space is not.
                            spannableString!!.setSpan(
                                    StyleSpan(Typeface.BOLD),
                                    0,
                                    spannableString!!.length - 1,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            tvKeyValue.setText(spannableString)
                            // setTextAppearance(int) exists only from API 23 (M). On older devices
                            // the row keeps the default text style.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                tvKeyValue.setTextAppearance(R.style.CustomTextAppearance_Bold)
                            }
                            // The value is appended after the bold key, so both appear in one
                            // TextView.
                            tvKeyValue.append(messageArray[i + 1])
                            tvKeyValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
                            viewHolder.llKeyValue.addView(tvKeyValue)
                            i += 2
                        }
                    }
                }
            }

            // A taxi task shows only its type text. A delivery or pickup task shows "time - type".
            // Any other task shows only its time and date.
            if (pojo.isTaxiTask) {
                viewHolder.tvTaskTimeAndType.text = pojo.getTaskTypeText(activity)
            } else if (taskType == Constants.TaskType.DELIVERY ||
                    taskType == Constants.TaskType.PICK_UP) {
                viewHolder.tvTaskTimeAndType.text = pojo.getTimeAndDateOfTask(activity)+
                        " - "+pojo.getTaskTypeText(activity)
            } else {
                viewHolder.tvTaskTimeAndType.text = pojo.getTimeAndDateOfTask(activity)
            }
            // Newlines are removed from the address without adding a space. Example: customer
            // "Ann" and address "12 Main St\nFlat 2" give "Ann, 12 Main StFlat 2".
            if(pojo.customerName.isNotEmpty()){
                viewHolder.tvTaskAddress.text =
                    "${pojo.customerName}, ${pojo.jobAddress.replace("\\n".toRegex(),
                    "")}"
            }else{
                viewHolder.tvTaskAddress.text = pojo.jobAddress.replace("\\n".toRegex(), "")
            }

            viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)

            // In RelatedTaskActivity the rows are drawn as one chain. The first row gets a filled
            // dot, the others an outlined dot, and the last row has no separator. The linking
            // status is ignored here, and the bottom buttons, root margins and timer are left as
            // the layout sets them.
            if (activity is RelatedTaskActivity) {
                viewHolder.vVerticalSeparator.visibility =
                        if (position == tasksList.size - 1) View.GONE else View.VISIBLE
                viewHolder.imgDot.setBackgroundResource(
                        if (position != 0) R.drawable.white_oval_stroke
                        else R.drawable.black_color_oval
                )
            } else {

                // The linking status sets the dot, the separator, the buttons, the top margin and
                // the timer. Only ONLY_TASK and LAST_TASK show buttons and a timer, so a linked
                // group offers accept and decline once, on its last row.
                when (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(pojo.linkedStatus)) {

                    Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                        viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        viewHolder.llBottomButtons.visibility = View.GONE
                        viewHolder.rlRoot.layoutParams = groupStartParams
                    }
                    Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                        viewHolder.vVerticalSeparator.visibility = View.GONE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        viewHolder.llBottomButtons.visibility = View.VISIBLE
                        viewHolder.rlRoot.layoutParams = groupStartParams

                        pojo.also {
                            // A countdown starts only when parentJobTimer is above 0. Otherwise
                            // the timer text is hidden.
                            if (it.parentJobTimer > 0) {
                                setTimer(viewHolder, it)
                            } else {
                                viewHolder.tvTimerText.visibility = View.GONE
                            }
                        }
                    }
                    Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                        viewHolder.vVerticalSeparator.visibility = View.GONE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        viewHolder.llBottomButtons.visibility = View.VISIBLE
                        viewHolder.rlRoot.layoutParams = joinedRowParams

                        pojo.also {
                            if (it.parentJobTimer > 0) {
                                setTimer(viewHolder, it)
                            } else {
                                viewHolder.tvTimerText.visibility = View.GONE
                            }
                        }
                    }
                    else -> {
                        viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        viewHolder.llBottomButtons.visibility = View.GONE
                        viewHolder.rlRoot.layoutParams = joinedRowParams
                    }
                }
            }

            // accept_button is a string parsed as an Int. 0 gives the acknowledged label, 1 gives
            // the accepted label with decline shown, 2 gives the OK label, and any other number
            // gives the acknowledged label. Decline is hidden for every value except 1. A
            // non-numeric value throws before any text is set, so the layout's own labels and
            // decline visibility remain.
            try {
                val acceptButton = pojo.accept_button.toInt()
                viewHolder.tvAccept.text = getPositiveButtonText(acceptButton)
                viewHolder.tvDecline.text = Restring.getString(activity, R.string.decline_text)
                if (acceptButton != 1) viewHolder.llDecline.visibility = View.GONE

            } catch (e: Exception) {
                e.printStackTrace()
            }

            viewHolder.llAccept.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    try {

                        // The position is read again at click time, because rows can move after
                        // binding. If the holder reports -1 (no position), the position from the
                        // bind is used instead.
                        val position: Int =
                                if (viewHolder.getAdapterPosition() != -1) viewHolder.getAdapterPosition() else position
                        if (position != -1 && !tasksList.isEmpty() && tasksList[position] != null) {
                            val task: NewTask = tasksList[position]
                            // Sends the group's parentJobID with the task's next positive status.
                            // A reason is not needed for this status.
                            changeTaskStatus(
                                    task.parentJobID, task.nextPositiveStatusNotification, null, position, task
                            )
                        }

                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            })

            // Decline goes through checkForReason, which may ask for a reason before the request
            // is sent.
            viewHolder.llDecline.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    try {

                        val position: Int =
                                if (viewHolder.getAdapterPosition() != -1) viewHolder.getAdapterPosition() else position
                        if (position != -1 && !tasksList.isEmpty() && tasksList[position] != null) {
                            val task: NewTask = tasksList[position]
                            checkForReason(position, task)
                        }

                    }catch (e: Exception){
                          e.printStackTrace()
                     }
                }

            })



            // The task-view layout hides the chain dot and separator, shows a bottom line, and
            // pads the row's parts. The key-value divider appears only when at least one key-value
            // row was added.
            if (isTaskView) {
                viewHolder.vKeyValueLine.visibility =
                        if (viewHolder.llKeyValue.childCount > 0) View.VISIBLE else View.GONE
                ViewUtils.show(viewHolder.vBottomLine)
                ViewUtils.hide(viewHolder.vVerticalSeparator, viewHolder.imgDot)
                ViewUtils.setPadding(viewHolder.tvTaskTimeAndType, 10, 0, 10, 0)
                ViewUtils.setPadding(viewHolder.tvTaskAddress, 10, 0, 10, 0)
                ViewUtils.setPadding(viewHolder.llKeyValue, 10, 0, 10, 0)
                ViewUtils.setPadding(viewHolder.rlRoot, 0, 10, 0, 10)
                ViewUtils.setPadding(viewHolder.llBottomButtons, 10, 0, 10, 0)

                // Distance shows only for tasks chosen by isShowDistance that have a location. The
                // last good fix is used when there is one (a latitude other than 0, south
                // included), and the last stored LatLng otherwise.
                if (isShowDistance(pojo, taskType)) {
                    if (pojo.latLng != null) {
                        try {
                            viewHolder.tvTaskDistance.visibility = View.VISIBLE
                            val lastLatLng: LatLng =
                                    if (LocationUtils.getLastGoodLocation(activity).latitude != 0.0) LatLng(LocationUtils.getLastGoodLocation(activity).latitude, LocationUtils.getLastGoodLocation(activity).longitude) else LocationUtils.getLastLatLng(activity)
                            // "MILE" selects miles and any other setting selects kilometres. The
                            // result is scaled by distancefactor and shown with two decimals in
                            // the app locale. Example: 3.456 km with factor 1.0 gives "3.46 "
                            // followed by the km_away string.
                            val distanceInDecimal: Double =
                                    if (AppManager.getInstance().fleetInfo.isDistanceIn() == "MILE")
                                        MapUtils.distanceInMiles(lastLatLng, pojo.latLng) else MapUtils.distanceInKM(
                                            lastLatLng, pojo.latLng
                                    )


                            val distance: Double = distanceInDecimal * AppManager.getInstance().fleetInfo.distancefactor
                            val formatter: DecimalFormat = NumberFormat.getNumberInstance(
                                    Dependencies.getLocale(activity)
                            ) as DecimalFormat
                            Log.e(TAG, "Last Latlng :: $lastLatLng")
                            formatter.applyPattern("0.00")
                            var distanceText: String =
                                    formatter.format(distance).toString() + " "
                            distanceText = if (AppManager.getInstance().fleetInfo.isDistanceIn() == "MILE") distanceText + Restring.getString(
                                    activity, R.string.miles_away
                            ) else distanceText + Restring.getString(
                                    activity, R.string.km_away
                            )
                            viewHolder.tvTaskDistance.text = distanceText
                        } catch (e: Exception) {
                            // On any exception the event "double_distance_parse_exception" is
                            // logged with the message. The distance view stays visible with
                            // whatever text it already held.
                            val bundle: Bundle = Bundle()
                            bundle.putString("exception_message", e.message)
                            AppManager.getInstance().logFirebaseEvent(
                                    "double_distance_parse_exception", bundle
                            )
                            e.printStackTrace()
                        }
                    }

                } else {
                    viewHolder.tvTaskDistance.visibility = View.GONE
                }
                // A single task with no key-value rows has nothing to separate, so the bottom line
                // is hidden.
                if (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(pojo.linkedStatus) == Constants.TASK_LINKING_STATUS.ONLY_TASK
                        && viewHolder.llKeyValue.childCount == 0
                ) {
                    ViewUtils.hide(viewHolder.vBottomLine)
                }
            }
        } else if (viewHolder is ListTitleViewHolder) {
            val listTitleViewHolder: ListTitleViewHolder = viewHolder
            // Only the header at adapter position 0 reads "just now". Every other header reads
            // "earlier today".
            if (listTitleViewHolder.adapterPosition == 0) {
                listTitleViewHolder.tvListTitle.text =
                        Restring.getString(context, R.string.just_now)
            } else {
                listTitleViewHolder.tvListTitle.text =
                        Restring.getString(context, R.string.earlier_today)
            }
        }
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Maps the accept_button code to the label of the accept button. Codes other than 1 and 2 fall
     * back to the acknowledged label, as 0 does.
     */
    private fun getPositiveButtonText(value: Int): String {

        return when (value) {
            0 -> Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
            1 -> Constants.TaskStatus.ACCEPTED.getActive(context)
            2 -> Constants.TaskStatus.OK.getActive(context)
            else -> Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
        }

    }


    /**
     * cdTimer holds this row's running countdown, so that setTimer can cancel it before it starts
     * a new one.
     */
    inner class NewTaskViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val tvTaskTimeAndType: TextView
        val tvTaskAddress: TextView
        val tvTaskDistance: TextView
        val vVerticalSeparator: View
        val vKeyValueLine: View
        val imgDot: ImageView
        val llBottomButtons: LinearLayout
        val llDecline: LinearLayout
        val llAccept: LinearLayout
        val rlRoot: RelativeLayout
        val tvTimerText: TextView
        var cdTimer: CountDownTimer? = null
        val tvAccept: TextView
        val vBottomLine: View
        val llKeyValue: LinearLayout
        val tvDecline: TextView

        init {
            tvTaskTimeAndType = taskView.findViewById(R.id.tvTimeAndType)
            tvTaskAddress = taskView.findViewById(R.id.tvAddress)
            vVerticalSeparator = taskView.findViewById(R.id.vSeparator)
            imgDot = taskView.findViewById(R.id.imgDotPickup)
            llBottomButtons = taskView.findViewById(R.id.llBottomButtons)
            llDecline = taskView.findViewById(R.id.llDecline)
            llAccept = taskView.findViewById(R.id.llAccept)
            tvTimerText = taskView.findViewById(R.id.tvTimer)
            rlRoot = taskView.findViewById(R.id.rlRoot)
            tvAccept = taskView.findViewById(R.id.tvAccept)
            vBottomLine = taskView.findViewById(R.id.vBottomLine)
            llKeyValue = taskView.findViewById(R.id.llKeyValue)
            vKeyValueLine = taskView.findViewById(R.id.vKeyValueLine)
            tvTaskDistance = taskView.findViewById(R.id.tvtaskDistance)
            tvDecline = taskView.findViewById(R.id.tvDeclineLabel)
        }
    }

    /**
     * Cancels any timer stored for this job_id in the shared map and the holder's own timer,
     * starts a new one-second countdown from time_left_in_seconds, and stores it in the map under
     * job_id. Example: 90 seconds left gives a 90,000 ms countdown.
     */
    private fun setTimer(viewHolder: NewTaskViewHolder, task: NewTask) {


        if (AppManager.getInstance().timerList != null && AppManager.getInstance().timerList
                        .get(task.job_id) != null
        ) {
            AppManager.getInstance().timerList.get(task.job_id)!!.cancel()
            AppManager.getInstance().timerList.remove(task.job_id)
        }
        if (viewHolder.cdTimer != null) {
            viewHolder.cdTimer!!.cancel()
        }


        // milliSeconds  = Seconds * 1000
        val milliSeconds = (task.time_left_in_seconds * 1000).toLong()


        viewHolder.cdTimer = object : CountDownTimer(milliSeconds, 1000) {

            override fun onTick(leftTimeInMilliseconds: Long) {
                // Shows minutes and seconds, with whole hours removed. Example: 3,725,000 ms gives
                // 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "02:05".
                val formattedTime: String = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(leftTimeInMilliseconds) - TimeUnit.HOURS.toMinutes(
                                TimeUnit.MILLISECONDS.toHours(leftTimeInMilliseconds)
                        ),
                        TimeUnit.MILLISECONDS.toSeconds(leftTimeInMilliseconds) - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(leftTimeInMilliseconds)
                        )
                )
                viewHolder.tvTimerText.text = formattedTime
                Log.e(
                        TAG, "Job ID :: " + task.job_id + "  Time :: " + formattedTime
                        + " Timer Running :: " + AppManager.getInstance().timerList.size
                )
                if (task.time_left_in_seconds > leftTimeInMilliseconds
                ) {
                    task.isTimerExpired = true
                    viewHolder.cdTimer!!.cancel()
                } else {
                    // Each tick writes the remaining whole seconds back to the task, so a rebind
                    // restarts the countdown from the current value. On the first tick of a task
                    // whose push_time is 0, the tick records the wall-clock time and sets
                    // parentJobTimer to the remaining seconds.
                    task.isTimerExpired = false
                    task.time_left_in_seconds = leftTimeInMilliseconds / 1000
                    if (task.push_time == 0L) {
                        task.push_time = System.currentTimeMillis()
                        task.parentJobTimer = task.time_left_in_seconds
                    }
                }
            }

            // If more than one second is left and the task is not marked expired, a new countdown
            // is started through setTimer. Otherwise the task is marked expired and
            // NewTaskActivity reloads the list for the task's parent job.
            override fun onFinish() {
                // this function will be called when timer finish
                Log.e(TAG, "Job ID :: " + task.job_id + "on Finish")
                if (task.time_left_in_seconds > 1L && !task.isTimerExpired) {
                    setTimer(viewHolder, task)
                } else {
                    viewHolder.cdTimer!!.cancel()
                    task.isTimerExpired = true
                    (activity as NewTaskActivity).refreshTaskList(
                            task.parentJobID, task.just_now, 100, false
                    )
                }
            }
        }
        // The timer is started before it is stored. Storing it replaces any earlier entry for the
        // same job_id.
        viewHolder.tvTimerText.visibility = View.VISIBLE
        viewHolder.cdTimer?.start()
        if (AppManager.getInstance().timerList != null) {
            AppManager.getInstance().timerList[task.job_id] = viewHolder.cdTimer
        }


        if (AppManager.getInstance().timerList != null) {

            Log.e("timer running", "" + AppManager.getInstance().timerList.size)
        }
    }


    /**
     * Holds the title of a header row, which onBindViewHolder sets by position.
     */
    inner class ListTitleViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvListTitle: TextView

        init {
            tvListTitle = v.findViewById(R.id.tvJustNow)
        }
    }

    /**
     * Sends a job status change and then has NewTaskActivity reload. If isCachingRequired returns
     * true, pending cached tasks are synced instead and no request is sent for this click.
     */
    private fun changeTaskStatus(
            jobId: Int,
            intendedStatus: Int,
            reason: String?,
            pos: Int,
            task: NewTask
    ) {
        if (isCachingRequired(intendedStatus, false, reason)) return
        var showLoader = true
        // When a taxi task is accepted while the list holds exactly two rows, a blocking
        // ProgressDialog is shown and ResponseResolver's own loader is turned off.
        if (intendedStatus == Constants.TaskStatus.ACCEPTED.value
                && tasksList.size == 2
                && task.isTaxiTask
        ) {
            showLoader = false
            ProgressDialog.show(activity)
        }
        // reason is null for accept and for any decline that needs no reason. The current latitude
        // and longitude are sent along with the status.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_status", intendedStatus)
                .add("job_id", jobId)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(activity)).build()
        val apiInterface:ApiInterface = RestClient.getApiInterface(activity)

        apiInterface.changeJobStatus(params.map).enqueue(
                object : ResponseResolver<CommonResponse>(activity, showLoader, true) {
                    // Tells the activity to refresh home, passing the size of the task's group. A
                    // TASK_DELETED status closes the progress dialog, reloads, and shows the
                    // server message. Any other status reloads, with the taxi flag worked out by
                    // the same condition that chose the loader.
                    override fun success(commonResponse: CommonResponse) {
                        (activity as NewTaskActivity).setRefreshHome(
                                "home_refresh_new_task_on_change_status", true, getParentTaskList(task).size
                        )
                        if (Codes.StatusCode.get(
                                        commonResponse.status
                                ) == Codes.StatusCode.TASK_DELETED
                        ) {
                            ProgressDialog.dismiss()
                            (activity as NewTaskActivity).refreshTaskList(
                                    task.parentJobID,
                                    task.just_now,
                                    100,
                                    false
                            )
                            Utils.snackBar(activity, commonResponse.message, 0)
                        } else {

                            val isTaxiFlag = intendedStatus == Constants.TaskStatus.ACCEPTED.value
                                    && tasksList.size == 2
                                    && task.isTaxiTask
                            (activity as NewTaskActivity).refreshTaskList(
                                    task.parentJobID, task.just_now, 100, isTaxiFlag
                            )
                        }
                    }

                    override fun failure(error: APIError<*>) {
                        Log.e("FAILURE", error.statusCode.toString() + "\t" + error.message)
                        // Closes the blocking progress dialog that a taxi task's accept showed.
                        ProgressDialog.dismiss()

                    }
                }
        )
    }

    /**
     * When the task's next negative status is CANCELED, a dialog asks for a reason. Submit sends
     * the text stored under "message" in the bundle, and discard sends nothing. Any other negative
     * status is sent at once without a reason.
     */
    private fun checkForReason(
            index: Int,
            task: NewTask
    ) {
        val intendedStatus = tasksList[index].nextNegativeStatusNotification
        if (intendedStatus == Constants.TaskStatus.CANCELED.value) {
            TextInputDialog.Builder(activity)
                    .hint(
                            Restring.getString(
                                    activity, R.string.add_a_reason_text
                            )
                    )
                    .positiveButton(Restring.getString(activity, R.string.submit))
                    .negativeButton(Restring.getString(activity, R.string.discard_text))
                    .listener(object : TextInputDialog.Listener {
                        override fun performPositiveAction(
                                purpose: Int,
                                backpack: Bundle?
                        ) {
                            ProgressDialog.dismiss()
                            changeTaskStatus(
                                    tasksList[index].parentJobID,
                                    intendedStatus,
                                    backpack!!.getString("message"),
                                    index,
                                    task
                            )
                        }

                        override fun performNegativeAction(
                                purpose: Int,
                                backpack: Bundle?
                        ) {
                        }
                    }).build().show()
        } else {
            ProgressDialog.dismiss()
            changeTaskStatus(
                    tasksList[index].parentJobID, intendedStatus, null, index, task
            )
        }
    }

    /**
     * Returns true only when caching is enabled, the device is online, and Realm holds pending
     * records. In that case it starts syncPendingTask first. The only caller in this adapter
     * passes false for isSuccessJob.
     */
    private fun isCachingRequired(
            intendedStatus: Int, isSuccessJob: Boolean,
            reason: String?
    ): Boolean {
        if (AppManager.getInstance().isCachingEnable(activity) && NetworkUtils.isDeviceOnline(
                        activity
                ) && RealmOperations.isPending(activity)
        ) {
            RealmOperations.syncPendingTask(activity, isSuccessJob, reason)
            return true
        }
        return false
    }

    /**
     * A PICK_UP task always shows its distance, and APPOINTMENT or MOBILE_WORKFORCE tasks never
     * do. Any other type shows it only when its group is found and holds no PICK_UP task. Example:
     * a delivery grouped with a pickup shows no distance, but the pickup row does. A task whose
     * group is not found shows no distance.
     */
    private fun isShowDistance(currentTask: NewTask, taskType: Constants.TaskType): Boolean {
        if (taskType == Constants.TaskType.PICK_UP) {
            return true
        } else if (taskType != Constants.TaskType.APPOINTMENT && taskType != Constants.TaskType.MOBILE_WORKFORCE) {
            val parentTasks = getParentTaskList(currentTask)
            if (Utils.hasData(parentTasks)) {
                var isPickupExists = false
                for (task in parentTasks) {
                    if (task!!.taskType === Constants.TaskType.PICK_UP) {
                        isPickupExists = true
                        break
                    }
                }
                return !isPickupExists
            }
        }
        return false
    }

    /**
     * Scans the groups in newTaskData.newTasks and returns a new list with every task of the first
     * group that holds a job_id equal to the current task's, ignoring case. Returns an empty list
     * when newTaskData is null, empty, or has no match.
     */
    private fun getParentTaskList(currentTask: NewTask?): ArrayList<NewTask> {
        val parentTaskList = ArrayList<NewTask>()
        if (Utils.hasData(newTaskData?.newTasks)) {
            outer@ for (i in 0 until newTaskData!!.newTasks.size) {
                val tempList = newTaskData!!.newTasks[i]
                for (task in tempList) {
                    if (task.job_id.equals(currentTask!!.job_id, ignoreCase = true)) {
                        parentTaskList.addAll(tempList)
                        break@outer
                    }
                }
            }
        }
        return parentTaskList
    }

    fun refreshDataAdapterSet(
            recyclerView: RecyclerView,
            tasksList: ArrayList<NewTask>,
            newTaskData: NewTaskData?
    ) {
        // Timers are cancelled before the data is swapped so no countdown keeps running for a task
        // that is gone. The swap and its notify call are posted together, so they run after any
        // layout pass already in progress and no pass sees the new data unannounced.
        clearCounterTimers()
        recyclerView.post(object : Runnable {
            override fun run() {
                this@NewTasksAdapter.tasksList.clear()
                this@NewTasksAdapter.tasksList.addAll(tasksList)
                this@NewTasksAdapter.newTaskData = newTaskData
                notifyDataSetChanged()
            }
        })
        // This check runs at once, with the list that was passed in, before the posted swap takes
        // place. An empty list makes NewTaskActivity go back.
        if (Utils.isEmpty(tasksList)) {
            if (activity is NewTaskActivity) {
                activity.performBackAction()
            }
        }
    }

    /**
     * Cancels every countdown stored in the shared map and empties it. The map object itself is
     * kept, so setTimer can go on adding to it.
     */
    fun clearCounterTimers() {
        if (AppManager.getInstance().timerList != null) {
            for ((_, value) in AppManager.getInstance().timerList) {
                value.cancel()
            }
            AppManager.getInstance().timerList.clear()
        }
    }
}
