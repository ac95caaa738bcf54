/*
 * Each page is a FrameLayout built in code: a full-size ImageView loaded by PicassoUtils and, when
 * that index has a caption, white text pinned at the bottom centre. The page itself is the key
 * returned to the ViewPager. isViewFromObject compares by identity, and destroyItem removes that
 * same view.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.obvalin.R
import com.obvalin.utility.PicassoUtils

/**
 * The images of a task full size, one a page, each with its caption.
 */
class ViewAddedImagesAdapter(private val activity: Activity, private val images: ArrayList<String>, private val captions: ArrayList<String>?) : PagerAdapter() {

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = FrameLayout(activity)
        val imageView = ImageView(activity)
        page.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        PicassoUtils.loadImage(images[position], imageView, null)
        // Captions may be null or shorter than the images. getOrNull then yields null, so the page
        // has no caption.
        val caption = captions?.getOrNull(position)
        if (!caption.isNullOrEmpty()) {
            val tvCaption = TextView(activity)
            tvCaption.text = caption
            tvCaption.setTextColor(activity.getColor(R.color.white))
            // The caption is added after the image, so it is drawn on top of it.
            page.addView(tvCaption, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
