/*
 * Shows an indefinite error snackbar on the activity reached through parent, unless a snackbar it
 * stored earlier is still visible. The message has its English task word replaced by the
 * activity's own term. The snackbar is then stored on the activity, styled and shown.
 */
package com.obvalin.activities

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import java.util.Locale

internal class DisableSnackbarRunnable(private val parent: ShowDisableSnackbarRunnable) : Runnable {
    override fun run() {
        // The stored snackbar keeps messages from stacking: if it is still on screen, a second run
        // does nothing.
        if (parent.activity.disableSnackbar != null && parent.activity.disableSnackbar!!.isShown) {
            return
        }
        // task_en, lowercased in English, is used as a regex pattern, so every match in the
        // localized text is replaced by callTaskas lowercased in the app's locale.
        val text = Restring.getString(parent.activity, R.string.please_complete_first_task)
                .replace(Regex(parent.activity.getString(R.string.task_en).toLowerCase(Locale.ENGLISH)),
                        parent.activity.appManager.callTaskas(parent.activity)
                        .toLowerCase(Dependencies.getLocale(parent.activity)))
        // LENGTH_INDEFINITE keeps it visible until dismissed elsewhere, and rlShimmerSlider must
        // be non-null here or this throws.
        val snackbar = Snackbar.make(parent.activity.rlShimmerSlider!!, text, Snackbar.LENGTH_INDEFINITE)
        // Stored before showing so that the guard above sees it on the next run.
        parent.activity.disableSnackbar = snackbar
        val snackbarView = snackbar.view
        val tv = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        // Allows up to three centred lines, in white on the error background colour.
        tv.maxLines = 3
        tv.gravity = Gravity.CENTER_HORIZONTAL
        tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
        tv.setTextAppearance(parent.activity, R.style.CustomTextAppearance_Light)
        tv.setTextColor(ContextCompat.getColor(parent.activity, R.color.white))
        snackbarView.setBackgroundColor(ContextCompat.getColor(parent.activity, R.color.snackbar_bg_color_error))
        parent.activity.disableSnackbar!!.show()
    }
}
