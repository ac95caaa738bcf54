/*
 * Lists place predictions in a RecyclerView, each row showing a name and an address, and hands a
 * tapped prediction to OnItemListener. refreshAdapterDataSet swaps the whole list and redraws
 * every row.
 */
package com.obvalin.utility.placeapi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.utility.placeapi.model.Predictions

/**
 * The places a search found, by name and address; a tapped one goes to the listener.
 */
class PlaceSearchAdapter(private val listener: OnItemListener, private var predictions: ArrayList<Predictions>?) :
    RecyclerView.Adapter<PlaceSearchAdapter.ViewHolder>() {

    interface OnItemListener {
        fun onAddressSelected(prediction: Predictions)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
    }

    fun refreshAdapterDataSet(predictions: ArrayList<Predictions>?) {
        this.predictions = predictions
        // The caller's list is kept, not copied, so later changes to it show only after the next
        // notify.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_place_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val prediction = predictions!![position]
        holder.tvName.text = prediction.name
        holder.tvAddress.text = prediction.address
        // The click captures this row's prediction at bind time, so a recycled row reports the
        // item it was last bound to.
        holder.itemView.setOnClickListener { listener.onAddressSelected(prediction) }
    }

    /**
     * A null list counts as empty, so onBindViewHolder and its !! are not reached while the list
     * is null.
     */
    override fun getItemCount(): Int = predictions?.size ?: 0
}
