/*
 * Builds each cell in code as a square, centre-cropped ImageView and has PicassoUtils load the
 * image string at that position.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.utility.PicassoUtils

/**
 * The pictures the fleet attached to a task's description, in a row.
 */
class ReferenceImagesAdapter(private val context: Context, private val images: List<String>?) :
    RecyclerView.Adapter<ReferenceImagesAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * 72 dp is converted to pixels, so a density of 2.0 gives 144 px.
         */
        val size = (72 * context.resources.displayMetrics.density).toInt()
        val imageView = ImageView(context)
        imageView.layoutParams = ViewGroup.MarginLayoutParams(size, size)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        PicassoUtils.loadImage(images!![position], holder.imageView, null)
    }

    /**
     * A null list counts as zero items, so onBindViewHolder's non-null assertion is never reached.
     */
    override fun getItemCount(): Int = images?.size ?: 0
}
