/*
 * On a click, it checks AccessControl against the schedule's isEdit flag. If allowed, it sends the
 * Day at this header position to EditScheduleActivity with request code 528, so the result returns
 * to ScheduleActivity.
 */
package com.obvalin.adapter

import android.os.Bundle
import android.view.View
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AccessControl
import com.obvalin.model.availability.Day
import com.obvalin.utility.Transition

/**
 * A date of the schedule's header: opens that day for editing, as its cells do.
 */
class DateClickListener(private val activity: ScheduleActivity, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // This throws if it is clicked before the schedule data is loaded.
        val availabilityData = activity.availabilityData!!
        if (AccessControl.isUpdateSchedule(activity, availabilityData.isEdit)) {
            val bundle = Bundle()
            bundle.putSerializable(Day::class.java.name, availabilityData.days[position])
            Transition.transitForResult(activity, EditScheduleActivity::class.java, 528, bundle)
        }
    }
}
