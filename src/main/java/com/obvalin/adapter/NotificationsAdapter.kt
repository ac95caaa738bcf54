/*
 * Binds each AppNotification to a row of three text fields: a time line, a customer-and-address
 * line, and a status word. Delivery and pick-up notifications get a longer time line that adds the
 * day and the task-type label, while all other types show only the time. Rows are read from the
 * constructor's list by position, and nothing here copies or changes that list.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.NotificationsActivity
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Populates the notification list with task updates.
 */
class NotificationsAdapter(
        private val activity: NotificationsActivity,
        private val appNotificationList: ArrayList<AppNotification>
) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    private val TAG = javaClass.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_new_notification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val appNotification = appNotificationList[position]
        if (appNotification.job_type == Constants.TaskType.DELIVERY || appNotification.job_type == Constants.TaskType.PICK_UP) {
            // Only the text before the first comma of the date string is kept as the day, so a
            // string of the form "Mon, ..." yields "Mon"; with no comma, the whole string is used.
            val date = Utils.assign(appNotification.getDate(activity))
            val day = date.split(",").toTypedArray()[0]
            viewHolder.tvTaskTimeAndType.text = appNotification.getTime(activity) + ", " + day + " - " + Restring.getString(activity, appNotification.job_type.text)
        } else {

            viewHolder.tvTaskTimeAndType.text = appNotification.getTime(activity)
        }
        // A flag of 4 shows the deleted label, and every other value falls back to the updated
        // label; the colour set below is the same in both cases.
        when (appNotification.flag) {
            4 -> viewHolder.tvTaskStatus.text = Restring.getString(activity, R.string.deleted)
            else -> viewHolder.tvTaskStatus.text = Restring.getString(activity, R.string.updated_text)
        }
        viewHolder.tvTaskStatus.setTextColor(ContextCompat.getColor(activity, R.color.status_assigned))
        Log.e(TAG, "Address of notification :: " + appNotification.address)
        val customerName = appNotification.cust_name
        val customerAddress = appNotification.address
        if (customerName.isEmpty()) {
            // The regex \n matches newline characters, and these are removed rather than replaced
            // with spaces, so address lines are joined with nothing between them.
            viewHolder.tvTaskAddress.text = customerAddress.replace("\\n".toRegex(), "")
        } else {
            viewHolder.tvTaskAddress.text = "$customerName, ${customerAddress.replace("\\n".toRegex(), "")}"
        }

    }

    override fun getItemCount(): Int {
        return appNotificationList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTaskTimeAndType: TextView = itemView.findViewById(R.id.tvTimeAndType)
        val tvTaskAddress: TextView = itemView.findViewById(R.id.tvAddress)
        val tvTaskStatus: TextView = itemView.findViewById(R.id.tvTaskStatus)
    }

}
