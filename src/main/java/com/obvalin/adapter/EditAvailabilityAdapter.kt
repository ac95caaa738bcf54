/*
 * Shows one day's time slots for editing. Each tap toggles a slot between a status and its
 * selected form, and the edited statuses are checked against a saved day read from Prefs under
 * "current_day_slots". The result of that check tells EditScheduleActivity whether to show its
 * reset and save controls. The activity replaces the slots through reset or resetOnError, and it
 * calls updateDay when the saved snapshot changes.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.appdata.Constants
import com.obvalin.model.availability.Day
import com.obvalin.model.availability.Slot
import com.obvalin.utility.Prefs

import java.util.ArrayList

class EditAvailabilityAdapter(private val activity: EditScheduleActivity,
                              private val slots: ArrayList<Slot>)
    : RecyclerView.Adapter<EditAvailabilityAdapter.ViewHolder>() {

    /**
     * Baseline for compare(). It is loaded once at construction and again only through updateDay.
     */
    private var day: Day

    init {
        day = Prefs.with(activity).getObject("current_day_slots", Day::class.java)
    }

    fun getSlots(): ArrayList<Slot> {
        return slots
    }

    fun reset(actualSlots: java.util.ArrayList<Slot>){
        slots.clear()
        slots.addAll(actualSlots)
        notifyDataSetChanged()
    }

    /**
     * Unlike reset, this does not notify, so the rows on screen stay as they are until the next
     * refresh.
     */
    fun resetOnError(actualSlots: java.util.ArrayList<Slot>){
        slots.clear()
        slots.addAll(actualSlots)
    }

    fun updateDay(){
        day = Prefs.with(activity).getObject("current_day_slots", Day::class.java)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View
        view = inflater.inflate(R.layout.edit_availability_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val slot = slots[position]

        viewHolder.rlChild.setBackgroundResource(Constants.AvailableStatus.getStatusByCode(slot.availableStatus).background)
        viewHolder.imgLock.setBackgroundResource(Constants.AvailableStatus.getStatusByCode(slot.availableStatus).centreImageBackground)

        // Tapping toggles the slot in place: AVAILABLE becomes AVAILABLE_SELECTED, and a second
        // tap turns it back to AVAILABLE. Each change redraws the rows and then compares the list
        // with the baseline again.
        viewHolder.rlChild.setOnClickListener {
            val status = Constants.AvailableStatus.getStatusByCode(slot.availableStatus)
            if (status != null) {
                when (status) {
                    Constants.AvailableStatus.AVAILABLE -> {
                        slot.availableStatus = Constants.AvailableStatus.AVAILABLE_SELECTED.status
                        notifyDataSetChanged()
                        compare()
                    }
                    Constants.AvailableStatus.UNAVAILABLE -> {
                        slot.availableStatus = Constants.AvailableStatus.UNAVAILABLE_SELECTED.status
                        notifyDataSetChanged()
                        compare()
                    }
                    Constants.AvailableStatus.AVAILABLE_SELECTED -> {
                        slot.availableStatus = Constants.AvailableStatus.AVAILABLE.status
                        notifyDataSetChanged()
                        compare()
                    }
                    Constants.AvailableStatus.UNAVAILABLE_SELECTED -> {
                        slot.availableStatus = Constants.AvailableStatus.UNAVAILABLE.status
                        notifyDataSetChanged()
                        compare()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Shows reset and save only while at least one slot differs from the saved day.
     */
    private fun compare() {
        val isEqual = compareLists(day.slots,slots)
        activity.setResetSaveVisibility(!isEqual)
    }

    // Compares the saved day's slots against the edited ones, position by position
    private fun compareLists(list1: ArrayList<Slot>, list2: ArrayList<Slot>): Boolean {
        // Iterates over the baseline's size, so the edited list must be at least as long or
        // indexing throws. For example, baseline [AVAILABLE, UNAVAILABLE] against edited
        // [AVAILABLE_SELECTED, UNAVAILABLE] returns false at i=0. An empty baseline always returns
        // true.
        for (i in list1.indices) {
            if (list1[i].availableStatus != list2[i].availableStatus) {
                return false
            }
        }
        return true

    }

    override fun getItemCount(): Int {
        return slots.size
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rlChild: RelativeLayout
        val imgLock: ImageView

        init {
            rlChild=itemView.findViewById(R.id.rlChild)
            imgLock=itemView.findViewById(R.id.imgLock)
        }
    }
}
