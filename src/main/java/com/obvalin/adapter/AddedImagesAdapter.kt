package com.obvalin.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.model.AddImageItem

/**
 * Placeholder until the attached-images strip comes back from src/pending with the task proof
 * work: it shows no images yet.
 */
class AddedImagesAdapter(private val activity: TaskDetailsActivity, private val addImageItems: ArrayList<AddImageItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun getItemCount(): Int = 0
}
