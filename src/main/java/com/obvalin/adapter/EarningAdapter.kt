/*
 * Shows earning tasks as rows of time, job type, coloured status, ids, money, distance, duration
 * and date, with a dot-and-line marker. Inside RelatedTaskActivity the marker is a simple timeline
 * driven by row position; anywhere else it follows each task's linking status, so linked tasks
 * read as one group. Tapping a row opens EarningDetailsActivity with the task as a Parcelable
 * extra, and four text views are shared in the transition. onCreateViewHolder stores the parent's
 * context, and the click listener later uses it to build the Intent.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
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

import com.obvalin.R
import com.obvalin.activities.EarningDetailsActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.earnings.WeekTask
import com.obvalin.utility.Utils

import java.util.ArrayList

class EarningAdapter(private val activity: Activity, private val tasksList: ArrayList<WeekTask>)
    : RecyclerView.Adapter<EarningAdapter.ViewHolder>()  {
    /**
     * Set in onCreateViewHolder and used only by the row click listener, so it holds a value
     * before any listener exists.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View
        view = inflater.inflate(R.layout.layout_earning_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val task = tasksList[position]
        val time = task.time
        val jobType = task.job_type

        // Builds, for example, "10:00 - Pickup" and then appends two spaces and the status text,
        // coloured with the status colour. Only the appended span is coloured.
        viewHolder.tvTaskTimeAndType.text = "$time - $jobType"
        viewHolder.tvTaskTimeAndType.append("  ")
        viewHolder.tvTaskTimeAndType
                .append(getColoredString(Restring.getString(activity, task.taskStatusDescription), ContextCompat.getColor(activity, task.taskStatus.colorResourceId)))

        viewHolder.tvTaskId.text = Restring.getString(activity, R.string.id) + " " + task.job_id

        // The order line takes up no space when Utils.isEmpty reports the order id as empty.
        if (!Utils.isEmpty(task.order_id)) {
            viewHolder.tvOrderId.visibility = View.VISIBLE
            viewHolder.tvOrderId.text = Restring.getString(activity, R.string.order_ID) + ": " + task.order_id
        } else
            viewHolder.tvOrderId.visibility = View.GONE

        viewHolder.tvMoneyEarned.text = task.total
        viewHolder.tvtaskDistanceTime.text = task.distance + " - " + task.duration
        viewHolder.tvDate.text = task.date
        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)

        // Timeline mode: the last row hides the line below its dot, the first row gets a filled
        // dot and every other row an outlined one. The arrow is hidden. The date, divider and
        // upper separator keep their layout state, because this branch never changes them.
        if (activity is RelatedTaskActivity) {
            viewHolder.vVerticalSeparator.visibility = if (position == tasksList.size - 1) View.GONE else View.VISIBLE
            if (position == 0)
                viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
            else
                viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
            viewHolder.imgRightArrow.visibility = View.GONE
        } else {
            val linkingStatus = Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.linkedStatus)

            // Each branch sets all five marker views, so a recycled holder never keeps the
            // visibility left over from another task's status.
            when (linkingStatus) {

                Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vSeparatorAboveimgDot.visibility = View.GONE
                    viewHolder.tvDate.visibility = View.VISIBLE
                    viewHolder.vDivider.visibility = View.VISIBLE
                }
                Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.tvDate.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveimgDot.visibility = View.GONE
                    viewHolder.vDivider.visibility = View.GONE
                }
                Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.tvDate.visibility = View.GONE
                    viewHolder.vDivider.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveimgDot.visibility = View.VISIBLE
                }
                else -> {
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.tvDate.visibility = View.GONE
                    viewHolder.vDivider.visibility = View.GONE
                    viewHolder.vSeparatorAboveimgDot.visibility = View.VISIBLE
                }
            }

        }

        // The task is stored under WeekTask's class name, so the details screen must read it back
        // with that same key.
        viewHolder.rlTask.setOnClickListener {
            AppManager.getInstance().logFirebaseEvent("open_earning_details")
            val intent = Intent(context, EarningDetailsActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(WeekTask::class.java.name, task)
            intent.putExtras(bundle)

            // For the scene transition to pair these views, each name must match the
            // transitionName of a view in the started screen.
            val taskIdPair = Pair.create(viewHolder.tvTaskId as View, "taskId")
            val timeAndTypePair = Pair.create(viewHolder.tvTaskTimeAndType as View, "taskTypeAndTime")
            val distancePair = Pair.create(viewHolder.tvtaskDistanceTime as View, "distanceDuration")
            val moneyPair = Pair.create(viewHolder.tvMoneyEarned as View, "moneyEarned")

            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    taskIdPair, timeAndTypePair, distancePair, moneyPair)
            // Request code 507 comes back to the hosting activity's onActivityResult, not to this
            // adapter.
            activity.startActivityForResult(intent, 507, options.toBundle())
            Utils.hideSoftKeyboard(activity)
        }
    }


    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * colorId is already a resolved colour int from ContextCompat.getColor, not a resource id.
     * EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on the colour.
     */
    private fun getColoredString(text: String, colorId: Int): Spannable {

        val spanText = SpannableString(text)
        spanText.setSpan(ForegroundColorSpan(colorId), 0, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spanText
    }


    /**
     * Looks up every view once per inflated row. Several fields read ids with different names, for
     * example tvTaskTimeAndType from tvTimeAndType and imgDot from imgDotPickup.
     */
    inner class ViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val imgRightArrow: ImageView
        val tvTaskId: TextView
        val tvtaskDistanceTime: TextView
        val tvMoneyEarned: TextView
        val tvOrderId: TextView
        val tvDate: TextView
        val tvTaskTimeAndType: TextView
        val vVerticalSeparator: View
        val vSeparatorAboveimgDot: View
        val imgDot: ImageView
        val rlTask: View
        val vDivider: View

        init {
            imgRightArrow = taskView.findViewById(R.id.imgRightArrow)
            tvTaskId = taskView.findViewById(R.id.tvTaskId)
            tvtaskDistanceTime = taskView.findViewById(R.id.tvtaskDistanceTime)
            tvMoneyEarned = taskView.findViewById(R.id.tvMoneyEarned)
            tvOrderId = taskView.findViewById(R.id.tvOrderId)
            tvDate = taskView.findViewById(R.id.tvDate)
            tvTaskTimeAndType = taskView.findViewById(R.id.tvTimeAndType)
            vSeparatorAboveimgDot = taskView.findViewById(R.id.vSeparatorAboveimgDot)
            vVerticalSeparator = taskView.findViewById(R.id.vSeparator)
            imgDot = taskView.findViewById(R.id.imgDotPickup)
            rlTask = taskView.findViewById(R.id.rlTask)
            vDivider = taskView.findViewById(R.id.vDivider)
        }
    }
}
