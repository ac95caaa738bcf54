/*
 * Lists the created tasks as a vertical timeline, one row per task showing its time, type and
 * place. A row's time text depends on the task type, and its title joins name and address. Its dot
 * and connecting lines come from the task's linking status, so linked tasks appear as one chain.
 * Tapping a row hands its task back to the activity's editTask.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.TaskCreated
import com.obvalin.utility.DateUtils

class CreatedTasksListAdapter(
    private val activity: CreateTaskActivity,
    private val tasksList: List<TaskCreated>
) : RecyclerView.Adapter<CreatedTasksListAdapter.ViewHolder>() {
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Kept from the parent so onBindViewHolder can format dates and look up strings; it is set
        // whenever a holder is created, which happens before that holder is bound.
        context = parent.context
        val inflater: LayoutInflater
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        return ViewHolder(inflater.inflate(R.layout.layout_task_item, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val task = tasksList[position]
        val taskType = task.taskType

        var timeAndType: String? = null
        // Delivery and pick-up tasks show one time, then " - " and the type label. Any other type
        // shows a range from date to endDate joined by the translated "to" word. Both dates are
        // read as yyyy-MM-dd HH:mm:ss and reformatted to the user's format and locale.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            timeAndType = DateUtils.getInstance().parseDateAs(
                task.date,
                "yyyy-MM-dd HH:mm:ss",
                Dependencies.getDateAndTimeFormat(context),
                Dependencies.getLocale(activity)
            ) + " - " + Restring.getString(context, taskType.text)

        } else {
            timeAndType = DateUtils.getInstance().parseDateAs(
                task.date,
                "yyyy-MM-dd HH:mm:ss",
                Dependencies.getDateAndTimeFormat(context),
                Dependencies.getLocale(activity)
            ) + " " + Restring.getString(context, R.string.to_text) + " " + DateUtils.getInstance()
                .parseDateAs(
                    task.endDate,
                    "yyyy-MM-dd HH:mm:ss",
                    Dependencies.getDateAndTimeFormat(context),
                    Dependencies.getLocale(activity)
                )

        }
        viewHolder.itemView.findViewById<TextView>(R.id.tvTimeAndType).text = timeAndType
        // name and address must not be null here, and both branches write to the same tvAddress
        // view. With an empty name only the address is shown. Otherwise they are joined: name
        // Depot and address "12 Main", a newline, "St" give "Depot, 12 MainSt", because newlines
        // are removed rather than turned into spaces.
        if (task.name!!.length == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvAddress).text = task.address!!
                .replace("\\n".toRegex(), "")
        } else {
            viewHolder.tvTaskAddress.text = task.name + ", " + task.address!!
                .replace("\\n".toRegex(), "")
        }
        viewHolder.imgDot.setBackgroundResource(
                if ((position == 0))
                    R.drawable.black_color_oval
                else
                    R.drawable.white_oval_stroke)

        // A status with no matching value falls through to the run block and is drawn like a task
        // in the middle of a chain.
        val linkstatus = Constants.TASK_LINKING_STATUS
            .getLinkingStatusByValue(task.linkedStatus)
             linkstatus?.let {
                 // A lone task has no lines. The first of a chain draws only the line below its
                 // filled dot. The last draws only the line above a hollow dot, and any other
                 // status draws both lines.
                 if (it == Constants.TASK_LINKING_STATUS.ONLY_TASK) {
                     viewHolder.vSeparatorBelowDot.visibility = View.GONE
                     viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                     viewHolder.vSeparatorAboveDot.visibility = View.GONE
                 } else if (it == Constants.TASK_LINKING_STATUS.FIRST_TASK) {
                     viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                     viewHolder.vSeparatorAboveDot.visibility = View.GONE
                     viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                 } else if (it == Constants.TASK_LINKING_STATUS.LAST_TASK) {
                     viewHolder.vSeparatorBelowDot.visibility = View.GONE
                     viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                     viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                 } else {
                     viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                     viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                     viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                 }

             } ?: run {
                 viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                 viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                 viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
             }

            // The listener is replaced on each bind, so a recycled row opens the task it now
            // shows.
            viewHolder.rlTask.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    activity.editTask(task)
                }
            })



    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    inner class ViewHolder(taskView: View) :
        RecyclerView.ViewHolder(taskView) {
        val tvTaskTimeAndType: TextView
        val tvTaskAddress: TextView
        val vSeparatorBelowDot: View
        val vSeparatorAboveDot: View
        val imgDot: ImageView
        val rlTask: View

        init {
            tvTaskTimeAndType = taskView.findViewById(R.id.tvTimeAndType)
            tvTaskAddress = taskView.findViewById(R.id.tvAddress)
            vSeparatorBelowDot = taskView.findViewById(R.id.vSeparator)
            vSeparatorAboveDot = taskView.findViewById(R.id.vSeparatorAboveDot)
            imgDot = taskView.findViewById(R.id.imgDotPickup)
            rlTask = taskView.findViewById(R.id.rlTask)
        }
    }
}
