/*
 * Shows a list of image strings in a full-screen translucent dialog, with a swipeable pager and a
 * page counter in the header. A Builder fills one dialog instance with the activity, listener,
 * title, images, captions, start position, purpose and a Bundle. build() then runs init(), which
 * inflates the layout and wires up the pager and the back control. show() does nothing until
 * build() has created the dialog. The back control closes the dialog and hands purpose and
 * backpack back to the listener unchanged.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.obvalin.R
import com.obvalin.adapter.ViewAddedImagesAdapter
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class AddImagesDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var imagesList: ArrayList<String> = ArrayList()
    private var captionList: ArrayList<String>? = null
    private var mDialog: Dialog? = null
    private var title: String? = null
    private var purpose = 0
    private var backpack: Bundle? = null
    private var currentItem = 0
    private var tvTitle: TextView? = null
    private var rlActionBar: RelativeLayout? = null

    private fun init(): AddImagesDialog {
        // A failure anywhere in setup is logged and swallowed, so build() still returns the
        // instance; if the Dialog was never created, show() silently does nothing.
        try {
            mDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            mDialog!!.setContentView(R.layout.dialog_view_images)
            val window = mDialog!!.window
            window!!.attributes.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            mDialog!!.setCancelable(true)

            tvTitle = mDialog!!.findViewById(R.id.tvTitle)
            // showPageNumber replaces this text just below and again on every page change, so the
            // configured title is only the initial value.
            tvTitle?.text = title
            rlActionBar = mDialog!!.findViewById(R.id.rlActionBar)
            mDialog!!.findViewById<View>(R.id.llBack).setOnClickListener {
                dismiss()
                // dismiss() runs first and also clears mDialog, so after going back, calling
                // show() on this instance does nothing.
                listener?.onBackPressed(purpose, backpack)
            }

            // Positions are zero-based: currentItem 2 with five images gives "3", the of_text
            // string, then "5".
            showPageNumber(currentItem)
            val vpImages = mDialog!!.findViewById<ViewPager>(R.id.vpImages)
            vpImages.adapter = ViewAddedImagesAdapter(activity!!,imagesList,captionList)
            // The listener is added after the start page is set, which is why the header for the
            // first page comes from the explicit showPageNumber call above.
            vpImages.currentItem = currentItem
            vpImages.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    showPageNumber(position)
                    currentItem = position
                }
            })

        } catch (e: Exception) {
            Log.e(TAG, "init(): $e")
        }
        return this
    }

    private fun showPageNumber(position: Int) {
        if (activity != null) {
            // Uses the list size at call time, so an empty list yields "1", the of_text string,
            // then "0".
            tvTitle!!.text = "${(position + 1)} " + Restring.getString(activity!!, R.string.of_text) + " ${imagesList.size}"
        }
    }

    fun show() {
        if (activity != null && mDialog != null) {
            try {
                mDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun dismiss() {
        // The guard makes a second call, or a call on a dialog that was never built, a no-op.
        if (activity != null && mDialog != null && mDialog!!.isShowing) {
            try {
                mDialog!!.dismiss()
                mDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Not zoomed: toggles the action bar; zoomed: hides it.
    fun setHeaderVisibility(isZoomed: Boolean) {
        if (!isZoomed) {
            rlActionBar!!.visibility = if (rlActionBar!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        } else {
            rlActionBar!!.visibility = if (isZoomed) View.GONE else View.VISIBLE
        }
    }

    interface Listener {
        fun onBackPressed(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val viewImagesDialog: AddImagesDialog

        /**
         * An activity that implements Listener becomes the default listener; a later listener()
         * call replaces it.
         */
        constructor(activity: Activity?) {
            viewImagesDialog = AddImagesDialog()
            viewImagesDialog.activity = activity
            if (activity is Listener) {
                viewImagesDialog.listener = activity
            }
        }

        constructor(fragment: Fragment) {
            viewImagesDialog = AddImagesDialog()
            // fragment.activity is null when the fragment is detached, in which case init's
            // activity!! throws and the error is only logged.
            viewImagesDialog.activity = fragment.activity
            if (fragment is Listener) {
                viewImagesDialog.listener = fragment
            }
        }

        fun title(title: String?): Builder {
            viewImagesDialog.title = title
            return this
        }

        fun purpose(purpose: Int): Builder {
            viewImagesDialog.purpose = purpose
            return this
        }

        fun position(currentItem: Int): Builder {
            viewImagesDialog.currentItem = currentItem
            return this
        }

        fun listener(listener: Listener?): Builder {
            viewImagesDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            viewImagesDialog.backpack = backpack
            return this
        }

        fun build(): AddImagesDialog {
            // This runs before init() because init copies title into the header view.
            viewImagesDialog.title = Utils.assign(viewImagesDialog.title, Restring.getString(viewImagesDialog.activity, R.string.view_images_text))
            return viewImagesDialog.init()
        }

        fun images(imagesList: ArrayList<String>): Builder {
            viewImagesDialog.imagesList = imagesList
            return this
        }

        fun caption(imageListCaption: ArrayList<String>?): Builder {
            viewImagesDialog.captionList = imageListCaption
            return this
        }

    }

    companion object {
        private val TAG = AddImagesDialog::class.java.simpleName
    }

}
