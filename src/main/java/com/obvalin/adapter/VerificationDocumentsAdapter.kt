/*
 * Rows use the platform's simple_list_item_1 layout. Its text1 view shows each field's label,
 * resolved by getLabelName with the activity.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.model.CustomField

/**
 * The sign-up template's fields the agent will be asked for, one name a row.
 */
class VerificationDocumentsAdapter(private val activity: Activity, private val fields: ArrayList<CustomField>) :
        RecyclerView.Adapter<VerificationDocumentsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvName.text = fields[position].getLabelName(activity)
    }

    override fun getItemCount(): Int = fields.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text1 is found once per holder, and every bind then sets only its text.
         */
        val tvName: TextView = view.findViewById(android.R.id.text1)
    }
}
