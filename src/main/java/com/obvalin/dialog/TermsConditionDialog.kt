/*
 * Builds a non-cancelable dialog whose only content is a WebView and whose only button reports
 * purpose 0 to the listener. The page starts loading in init, before show, when a URL was given;
 * with a null termUrl the view stays empty. The URL and label are read once in init, so termUrl
 * and button must be set before build. The label can only come from a string resource.
 */
package com.obvalin.dialog

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.obvalin.appdata.Restring

/**
 * Shows the fleet's terms page with a single consent button.
 */
class TermsConditionDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var button: String? = null
    private var termUrl: String? = null
    private var mDialog: androidx.appcompat.app.AlertDialog? = null

    private fun init(): TermsConditionDialog {
        val webView = WebView(activity!!)
        termUrl?.let { webView.loadUrl(it) }
        mDialog = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            .setView(webView)
            .setCancelable(false)
            .setPositiveButton(button) { _, _ -> listener?.performPostAlertAction(0, null) }
            .create()
        return this
    }

    fun show() {
        // Comparing with false skips the show when the activity is null or finishing.
        if (activity?.isFinishing == false) mDialog?.show()
    }

    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    class Builder(activity: Activity) {
        private val termsConditionDialog = TermsConditionDialog()

        init {
            termsConditionDialog.activity = activity
        }

        fun button(button: Int): Builder {
            termsConditionDialog.button = Restring.getString(termsConditionDialog.activity, button)
            return this
        }

        fun termUrl(termUrl: String?): Builder {
            termsConditionDialog.termUrl = termUrl
            return this
        }

        fun listener(listener: Listener?): Builder {
            termsConditionDialog.listener = listener
            return this
        }

        fun build(): TermsConditionDialog {
            return termsConditionDialog.init()
        }
    }
}
