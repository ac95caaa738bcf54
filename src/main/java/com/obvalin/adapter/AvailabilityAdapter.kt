/*
 * Adapter for a RecyclerView that draws one row per availability entry, colouring up to four oval
 * status views from that entry's sub-entries. Tapping a row runs an access check. When it passes,
 * the adapter opens the schedule editor for a result, passing the Day that the row maps to. The
 * host activity is cast to ScheduleActivity on click and must have availabilityData set by then.
 * updateList swaps the backing list and redraws every row.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.Day
import com.obvalin.utility.Transition

/**
 * to maintain availability view
 */
class AvailabilityAdapter (private val activity: Activity, private var availabilityList :ArrayList<AvailabilityCustomData>) :
        RecyclerView.Adapter<AvailabilityAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.availability_item, parent, false)
        // Gives each row a minimum width of 600 pixels, whatever the parent's width.
        view.minimumWidth = 600
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val availabilityCustomDataArrayList = availabilityList[position].availabilityCustomDatas
        var view:View? = null
        // Sub-entries at indices 0 to 3 go to vStatus through vStatus4 in order. A later index
        // keeps the last assigned view.
        for (i in availabilityCustomDataArrayList.indices) {
            when (i) {
                0 -> view = viewHolder.vStatus
                1 -> view = viewHolder.vStatus2
                2 -> view = viewHolder.vStatus3
                3 -> view = viewHolder.vStatus4
            }
            // A code with no matching status gives null, which leaves that view's background as it
            // was.
            val status: Constants.AvailableStatus? = Constants.AvailableStatus.getStatusByCode(availabilityCustomDataArrayList[i].availableStatus)
            if(status != null) {
                when (status) {
                    Constants.AvailableStatus.AVAILABLE -> {
                        view!!.setBackgroundResource(R.drawable.available_oval)
                    }
                    Constants.AvailableStatus.UNAVAILABLE -> {
                        view!!.setBackgroundResource(R.drawable.unavailable_oval)
                    }
                    Constants.AvailableStatus.BUSY -> {
                        view!!.setBackgroundResource(R.drawable.busy_oval)
                    }
                    else -> {
                    }
                }
            }
        }
        // The listener captures this bind's position and reads the host's availabilityData only
        // when the row is tapped, so it uses the data current at that moment.
        viewHolder.llParent.setOnClickListener {
            val scheduleActivity : ScheduleActivity? = activity as ScheduleActivity
            val availabilityData = activity.availabilityData
            if (AccessControl.isUpdateSchedule(activity, availabilityData!!.isEdit)) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected")
                val bundle = Bundle()
                // Folds the row position into the range of days. If NO_OF_DAYS were 7, position 9
                // would give index 2, while position 3 stays 3.
                val index = if (position < scheduleActivity!!.NO_OF_DAYS) {
                    position
                } else {
                    position % scheduleActivity.NO_OF_DAYS
                }
                bundle.putSerializable(Day::class.java.name, activity.availabilityData!!.days[index])
                // 528: request code for editing a schedule day
                Transition.transitForResult(activity, EditScheduleActivity::class.java, 528, bundle)
            }
        }
    }

    override fun getItemCount(): Int {
        return availabilityList.size
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds every visible row.
     */
    fun updateList(availabilityList :ArrayList<AvailabilityCustomData>){
        this.availabilityList = availabilityList
        notifyDataSetChanged()
    }

    /**
     * Looks up the row container and its four status views once per holder, so binding only sets
     * backgrounds and the click listener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llParent: RelativeLayout = itemView.findViewById(R.id.llParent)
        var vStatus: View = itemView.findViewById(R.id.vStatus)
        var vStatus2: View = itemView.findViewById(R.id.vStatus2)
        var vStatus3: View = itemView.findViewById(R.id.vStatus3)
        var vStatus4: View = itemView.findViewById(R.id.vStatus4)
    }

}
