/*
 * Turns a list of Task objects into RecyclerView rows that show time, type, status, address,
 * connector lines between related tasks, route colours and a greyed-out overlay for deliveries
 * that cannot start yet. Rows are rebuilt by refreshAdapterDataSet, which replaces the list
 * contents in place and rebinds everything. When binding, the code checks whether the host
 * activity is HomeActivity or RelatedTaskActivity. From that it reads the active filter and the
 * parent task list, which decide the row layout and whether the row is enabled. A tap on a row
 * either shows an error snackbar or opens the next screen. The screen depends on the host, on
 * whether the task is completed and on its vertical: details inside RelatedTaskActivity,
 * TaskDetailsActivity, or TaxiActivity.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Constants.TaskType
import com.obvalin.appdata.Restring
import com.obvalin.model.Filters
import com.obvalin.model.Task
import com.obvalin.plugin.DividerView
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.ArrayList
import java.util.Locale

/**
 * tasksList is the same ArrayList object the caller passes in. refreshAdapterDataSet changes it in
 * place, so the caller's reference sees every replacement.
 */
class TasksAsListAdapter(private val activity: Activity, val tasksList: ArrayList<Task>, private var isHistoryScreen: Boolean) : RecyclerView.Adapter<TasksAsListAdapter.ViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder. The bind code and the click handler dereference
     * it with !!, so they rely on RecyclerView creating a holder before it binds one.
     */
    private var context: Context? = null

    /**
     * The argument must be a different list object from tasksList. clear() runs first, so passing
     * the adapter's own list would leave it empty. isHistoryScreen is stored before the rebind
     * because it hides the more-tasks label.
     */
    fun refreshAdapterDataSet(tasksList: ArrayList<Task>, isHistoryScreen: Boolean) {
        this.isHistoryScreen = isHistoryScreen
        this.tasksList.clear()
        this.tasksList.addAll(tasksList)
        notifyDataSetChanged()
    }

    /**
     * Looks up each row's views once per inflated row. Rows are recycled, so onBindViewHolder sets
     * most visibilities and backgrounds again on every bind instead of relying on the defaults in
     * the layout.
     */
    inner class ViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val imgRightArrow: ImageView
        val imgDot: ImageView
        val tvTaskTimeAndType: TextView
        val tvTaskAddress: TextView
        var tvMoreTask: TextView
        val vVerticalSeparator: DividerView
        val vSeparatorAboveDot: DividerView
        val rlTask: View
        val vDivider: View
        val vOverlay: View
        val tvRoutedTask: TextView

        init {
            imgRightArrow = taskView.findViewById(R.id.imgRightArrow)
            imgDot = taskView.findViewById(R.id.imgDotPickup)
            tvTaskTimeAndType = taskView.findViewById(R.id.tvTimeAndType)
            tvTaskAddress = taskView.findViewById(R.id.tvAddress)
            tvMoreTask = taskView.findViewById(R.id.tvMoreTask)
            vVerticalSeparator = taskView.findViewById(R.id.vSeparator)
            vSeparatorAboveDot = taskView.findViewById(R.id.vSeparatorAboveDot)
            rlTask = taskView.findViewById(R.id.rlTask)
            vDivider = taskView.findViewById(R.id.vDivider)
            vOverlay = taskView.findViewById(R.id.vOverlay)
            tvRoutedTask = taskView.findViewById(R.id.tvRoutedTask)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the row's layout params are resolved.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val taskView = inflater.inflate(R.layout.layout_task_item, parent, false)
        return ViewHolder(taskView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val task = tasksList[position]
        // Only pickup and delivery rows show the type after the time. Every other task type shows
        // the time alone.
        if (task.taskType == TaskType.DELIVERY || task.taskType == TaskType.PICK_UP) {
            // The plain text is set first. If the tile colour strings fail to parse, the empty
            // catch keeps this unstyled text, although the tile background may already have
            // changed.
            viewHolder.tvTaskTimeAndType.text = task.getTimeOfTask(activity) + " - " + task.getTaskTypeText(activity)
            if (AppManager.getInstance().fleetInfo?.appTaskTileColor != null) {
                try {
                    val timeAndType: CharSequence = task.getTimeOfTask(activity) + " - " + task.getTaskTypeText(activity)
                    val spannable: Spannable = SpannableString(timeAndType)
                    if (task.taskType == TaskType.PICK_UP) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // read. That exception lands in the empty catch below.
                        viewHolder.rlTask.setBackgroundColor(Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.pickupTileColor))
                        val textColor = Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.pickupTextColor)
                        // Only the type part is coloured. For "10:00 AM - Pickup" the span starts
                        // at the length of "10:00 AM - ", which is 11, and runs to the end.
                        spannable.setSpan(ForegroundColorSpan(textColor), (task.getTimeOfTask(activity) + " - ").length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        viewHolder.rlTask.setBackgroundColor(Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.deliveryTileColor))
                        val textColor = Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.deliveryTextColor)
                        spannable.setSpan(ForegroundColorSpan(textColor), (task.getTimeOfTask(activity) + " - ").length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    viewHolder.tvTaskTimeAndType.text = spannable
                } catch (e: Exception) {
                }
            }
        } else {
            viewHolder.tvTaskTimeAndType.text = task.getTimeOfTask(activity)
        }
        // The status goes after two spaces in its own colour. For example, "10:00 AM - Pickup"
        // becomes that text, two spaces, then the status description. append keeps any span
        // already set on the type part.
        viewHolder.tvTaskTimeAndType.append("  ")
        val statusText = Restring.getString(activity, task.getTaskStatusDescription())
        viewHolder.tvTaskTimeAndType.append(getColoredString(statusText, ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)))
        Log.i("tvTaskTimeAndType", "==" + task.getTimeOfTask(activity))
        // The regex matches line breaks and removes them without inserting a space, so "Main
        // St\nCity" shows as "Main StCity". The customer name, when present, goes in front with a
        // comma.
        if (task.customerName.isEmpty()) {
            viewHolder.tvTaskAddress.text = task.jobAddress.replace("\\n".toRegex(), "")
        } else {
            viewHolder.tvTaskAddress.text = task.customerName + ", " + task.jobAddress.replace("\\n".toRegex(), "")
        }
        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)
        // Only HomeActivity supplies a filter. Under any other host, filter stays null and the
        // linked-task layout below is always used.
        var filter: Filters? = null
        if (activity is HomeActivity) {
            filter = activity.getFilter()
        }
        // Hidden on every bind so that a recycled row does not keep a route label. The routed
        // block further down shows it again when it applies.
        viewHolder.tvRoutedTask.setVisibility(View.GONE)
        // A keyword search or any non-default sort shows a flat list, so the linking lines between
        // related tasks and the more-tasks label are hidden.
        if (filter != null && !(Utils.isEmpty(filter.getKeyword()) && filter.getTaskSorting() == Constants.TaskSortingFilter.DEFAULT.code)) {
            viewHolder.vVerticalSeparator.setVisibility(View.GONE)
            viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
            viewHolder.vSeparatorAboveDot.setVisibility(View.GONE)
            viewHolder.vDivider.setVisibility(View.VISIBLE)
            viewHolder.tvMoreTask.setVisibility(View.GONE)
        } else {
            // -1 keeps the "more tasks" label hidden on the history screen and in
            // RelatedTaskActivity, since the label only shows when moreTaskCount > 0.
            val moreTaskCount = if (isHistoryScreen || activity is RelatedTaskActivity) -1 else task.moreTaskCount
            // The placeholder word for task in the resource is replaced by the fleet's task name.
            // A plural suffix is added when the count is above 1, so a count of 3 gives "3 "
            // followed by the text with the name plus the suffix. The text is built even for -1,
            // but then it stays hidden.
            val moreTaskText = String.format("%d %s", moreTaskCount, activity.getString(R.string.more_task_on_other_date).replace(activity.getString(R.string.task_en), AppManager.getInstance().fleetInfo.getTaskName(activity) + (if (moreTaskCount > 1) Restring.getString(activity, R.string.s_word_without_bracket) else "")))
            // The linking status draws a group of related tasks as one chain. A standalone task
            // has no lines and a solid dot. The first task gets a line below its dot. The last
            // task gets a line above and a hollow dot. Any other status counts as the middle of
            // the chain, with both lines and a hollow dot. The divider and the more-tasks label
            // appear only on standalone and last rows, so they close off the group.
            when (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus())) {
                Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                    viewHolder.vVerticalSeparator.setVisibility(View.GONE)
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vSeparatorAboveDot.setVisibility(View.GONE)
                    viewHolder.vDivider.setVisibility(View.VISIBLE)
                    viewHolder.tvMoreTask.setVisibility(if (moreTaskCount > 0) View.VISIBLE else View.GONE)
                    viewHolder.tvMoreTask.text = moreTaskText
                }
                Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                    viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE)
                    viewHolder.vSeparatorAboveDot.setVisibility(View.GONE)
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vDivider.setVisibility(View.GONE)
                    viewHolder.tvMoreTask.setVisibility(View.GONE)
                }
                Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                    viewHolder.vVerticalSeparator.setVisibility(View.GONE)
                    viewHolder.vSeparatorAboveDot.setVisibility(View.VISIBLE)
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.vDivider.setVisibility(View.VISIBLE)
                    viewHolder.tvMoreTask.setVisibility(if (moreTaskCount > 0) View.VISIBLE else View.GONE)
                    viewHolder.tvMoreTask.text = moreTaskText
                }
                else -> {
                    viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE)
                    viewHolder.vSeparatorAboveDot.setVisibility(View.VISIBLE)
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.vDivider.setVisibility(View.GONE)
                    viewHolder.tvMoreTask.setVisibility(View.GONE)
                }
            }
        }
        // Routed tasks get their route label and route colours only while no filter is enabled on
        // the task. Every other row uses the neutral connector colour in the else branch.
        if (task.isRoutedTask() && !task.getIsFilterEnabled()) {
            if (task.getRouteNumber() != 0) {
                viewHolder.tvRoutedTask.text = Restring.getString(context, R.string.route) + " " + task.getRoute_id()
                // Route numbers are 1-based, so routeNumber 1 picks the first colour. Like the
                // parent route index below, this index wraps past 10 entries.
                viewHolder.tvRoutedTask.setTextColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[(task.getRouteNumber() - 1) % 10]))
                viewHolder.tvRoutedTask.setVisibility(View.VISIBLE)
                // When the route label shows, the line above the dot is hidden, even for a row
                // that the linking status marked as last or middle.
                viewHolder.vSeparatorAboveDot.setVisibility(View.GONE)
            }
            // Maps the parent route number to a position in the ten-colour array. For example, 5
            // gives index 4, and 12 gives 11 % 10 = 1. A parent route number of 0 or less gives a
            // negative index, so the connector colours are not set.
            val routeColorIndex = if (task.getParentRouteNumber() - 1 > 9) (task.getParentRouteNumber() - 1) % 10 else task.getParentRouteNumber() - 1
            if (routeColorIndex >= 0) {
                viewHolder.vVerticalSeparator.setColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[routeColorIndex]))
                viewHolder.vSeparatorAboveDot.setColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[routeColorIndex]))
            }
            // The last task of a route ends the line below its dot, so the route does not appear
            // to continue into the next row.
            if (task.getIsLastRouteTask()) {
                viewHolder.vVerticalSeparator.setVisibility(View.GONE)
            }
            // A task with exactly one related job gets the solid dot when that job's index is 0. A
            // null entry leaves the dot as the linking status set it.
            if (task.getRelated_job_count() == 1) {
                val firstIndex = task.getRelated_job_indexes()[0]
                if (firstIndex != null) {
                    if (firstIndex == 0) {
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    }
                }
            }
        } else {
            viewHolder.vVerticalSeparator.setColor(context!!.resources.getColor(R.color.black_10))
            viewHolder.vSeparatorAboveDot.setColor(context!!.resources.getColor(R.color.black_10))
        }
        // A delivery with delivery-disable set stays greyed out while any incomplete pickup among
        // its parent tasks is also incomplete in this adapter's list. The two are matched by job
        // id, ignoring case. A pickup that is not found in tasksList does not block the delivery.
        if (task.isDeliveryDisable() && task.getTaskType() == TaskType.DELIVERY) {
            // Under any host other than HomeActivity or RelatedTaskActivity, this list stays
            // empty, so the delivery is enabled.
            var parentTaskList = ArrayList<Task>()
            if (activity is HomeActivity) {
                parentTaskList.addAll(activity.getParentTaskList(task))
            } else if (activity is RelatedTaskActivity) {
                parentTaskList = activity.getParentTaskList()
            }
            // The delivery stays disabled while a related pickup in this list is not completed
            var isEnabled = true
            val it = parentTaskList.iterator()
            while (it.hasNext()) {
                val parentTask = it.next()
                if (parentTask.getTaskType() == TaskType.PICK_UP && !parentTask.isCompleted()) {
                    var isPickupPending: Boolean
                    val it2 = tasksList.iterator()
                    // Looks for the pickup in tasksList. The search stops at the first job-id
                    // match, and if there is no match, the end of the list counts as not pending.
                    while (true) {
                        if (it2.hasNext()) {
                            val listedTask = it2.next()
                            if (listedTask.getJob_id().equals(parentTask.getJob_id(), ignoreCase = true)) {
                                isPickupPending = !listedTask.isCompleted()
                                break
                            }
                        } else {
                            isPickupPending = false
                            break
                        }
                    }
                    // isEnabled is overwritten for each incomplete pickup. The loop stops at the
                    // first pickup that blocks, so isEnabled ends true only when none blocks. For
                    // example, parents [P1 done, P2 open and open in the list] give false at P2.
                    isEnabled = !isPickupPending
                    if (!isEnabled) {
                        break
                    }
                }
            }
            if (!isEnabled) {
                // A disabled view does not fire its click listener, so the click handler below is
                // unreachable for a greyed-out delivery.
                viewHolder.rlTask.setEnabled(false)
                viewHolder.vOverlay.setVisibility(View.VISIBLE)
            }else{
                viewHolder.rlTask.setEnabled(true)
                viewHolder.vOverlay.setVisibility(View.GONE)
            }
        }
        else {
            viewHolder.rlTask.setEnabled(true)
            viewHolder.vOverlay.setVisibility(View.GONE)
        }
        viewHolder.rlTask.setOnClickListener(View.OnClickListener {
            // Returns early when Utils.isClickable() is false, so the tap is dropped without any
            // navigation.
            if (!Utils.isClickable()) return@OnClickListener
            if (task.getFields() == null) {
                // In English the message is built from parts, with the fleet's word for a task
                // lowercased in the locale of the app language. Other languages use one prebuilt
                // string.
                val message: String = if (AppManager.getInstance().isEnglishLanguage(activity)) Restring.getString(activity, R.string.this_text) + " " + AppManager.getInstance().callTaskas(activity).lowercase(Locale(AppManager.getInstance().getLanguage(activity))) + " " + Restring.getString(activity, R.string.has_insufficient_data) else Restring.getString(activity, R.string.insufficient_data)
                Utils.snackBar(activity, message, 0)
                return@OnClickListener
            }

            if (activity is RelatedTaskActivity) {
                val taskList = activity.getParentTaskList()
                // Editability is checked only for fleets with sequential tasks. Otherwise every
                // task opens as editable. The task is stored as current before the details are
                // shown.
                var isTaskEditable: Boolean = if (AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo.isSequentialTask) isTaskEditable(task, taskList) else true
                AppManager.getInstance().setCurrentTask(task)
                activity.showTaskDetails(isTaskEditable, task.getJob_id())
                return@OnClickListener
            }
            // Completed tasks, and tasks whose vertical is not 1, open the details screen. An
            // incomplete task with vertical 1 goes to TaxiActivity instead.
            if (task.isCompleted() || task.vertical != 1) {
                var isTaskInProgress = false
                for (listedTask in tasksList) {
                    // Any single task in the list that is STARTED or ARRIVED marks work as in
                    // progress. This flag is passed to the details screen.
                    if (listedTask.getTaskStatus() === TaskStatus.STARTED || listedTask.getTaskStatus() === TaskStatus.ARRIVED) {
                        isTaskInProgress = true
                        break
                    }
                }
                // This cast assumes the host is HomeActivity. Any host other than HomeActivity or
                // RelatedTaskActivity would throw ClassCastException here.
                val homeActivity: HomeActivity = activity as HomeActivity
                val filter: Filters? = homeActivity.getFilter()
                AppManager.getInstance().logFirebaseEvent("task_list_task_card")
                val intent = Intent(context, TaskDetailsActivity::class.java)
                // True only for sorting codes 1 and 2. A null filter gives false.
                val filterAvailable: Boolean = if (filter != null) filter.getTaskSorting() == 1 || filter.getTaskSorting() == 2 else false
                val bundle = Bundle()
                bundle.putBoolean("is_task_in_progress", isTaskInProgress)
                bundle.putBoolean("is_filter_available", filterAvailable)
                bundle.putBoolean("isFromHistory", isHistoryScreen)
                bundle.putString("job_id", task.getJob_id())
                val taskList = homeActivity.getParentTaskList(task)
                // The extra is put only for sequential fleets. For all other fleets,
                // is_task_editable is left out of the bundle.
                if (AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo.isSequentialTask) bundle.putBoolean("is_task_editable", isTaskEditable(task, taskList))
                AppManager.getInstance().setCurrentTask(task)
                intent.putExtras(bundle)
                // makeSceneTransitionAnimation matches these views in the started activity by the
                // transition names "address" and "taskTypeAndTime".
                val addressPair = Pair.create<View, String>(viewHolder.tvTaskAddress, "address")
                val timeAndTypePair = Pair.create<View, String>(viewHolder.tvTaskTimeAndType, "taskTypeAndTime")
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, addressPair, timeAndTypePair)
                // The result returns to the host activity's onActivityResult with request code
                // 507. The TaxiActivity path below uses 552.
                activity.startActivityForResult(intent, 507, options.toBundle())
            } else {
                // The taxi flow opens only while the fleet is on duty. Otherwise a snackbar asks
                // the user to switch on duty.
                if (!AppManager.getInstance().getFleetStatus(activity)) {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.switch_to_on_duty), 2)
                    return@OnClickListener
                }
                val bundle = Bundle()
                // The task goes into the bundle as a Parcelable, keyed by the Task class name.
                bundle.putParcelable(Task::class.java.name, task)
                Transition.transitForResult(activity, TaxiActivity::class.java, 552, bundle)
            }
            // The keyboard is hidden after either navigation path. Every early return above skips
            // this step.
            Utils.hideSoftKeyboard(activity)
        })
    }

    /**
     * Under sequential fleets, a task can be edited only if it is the first incomplete task of its
     * own kind in jobList order. The two kinds are deliveries and everything else. For example,
     * with [P1 done, P2 open, P3 open, D1 open], P2 and D1 are editable and P3 is not. Routed
     * tasks, a null list and an empty list are always editable. If no incomplete task of that kind
     * exists, the result is false.
     */
    private fun isTaskEditable(currentJob: Task, jobList: ArrayList<Task>?): Boolean {
        if (currentJob.isRoutedTask() ||
                jobList == null || jobList.isEmpty()) return true
        if (currentJob.getTaskType() == TaskType.DELIVERY) {
            for (tempTask in jobList) {
                if (tempTask.getTaskType() == TaskType.DELIVERY && !tempTask.isCompleted()) {
                    return tempTask.getJob_id()
                            .equals(currentJob.getJob_id(), ignoreCase = true)
                }
            }
        } else {
            for (tempTask in jobList) {
                if (tempTask.getTaskType() !== TaskType.DELIVERY && !tempTask.isCompleted()) {
                    return tempTask.getJob_id()
                            .equals(currentJob.getJob_id(), ignoreCase = true)
                }
            }
        }
        return false
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * colorId must be a colour value that is already resolved, not a resource id. The caller
     * passes the result of ContextCompat.getColor. The span covers the whole text.
     */
    private fun getColoredString(text: String, colorId: Int): Spannable {
        val spannable: Spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    companion object {
        private val TAG = TasksAsListAdapter::class.java.name
    }
}
