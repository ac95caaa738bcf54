/*
 * Renders an invoice HTML string in a JavaScript-enabled WebView, taking the string from a
 * parcelable Extras in the intent. The toolbar back view and the system back key both go through
 * performBackAction, which sets RESULT_OK with an empty bundle before handing off to
 * Transition.exit.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.Extras
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class InvoiceWebView : BaseActivity(), View.OnClickListener {
    private val iBack: Int = R.id.llBack
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_ride_completed_web_view)
        val webViewInvoice = findViewById<WebView>(R.id.webViewInvoice)
        webViewInvoice.settings.javaScriptEnabled = true
        // The Extras object is stored under its class name as the key, and the !! on the next line
        // throws if it is absent.
        val extras = intent.extras?.getParcelable<Extras>(Extras::class.java.name)
        // A null base URL loads the markup with about:blank as its origin.
        webViewInvoice.loadDataWithBaseURL(null, extras!!.invoice_html, "text/html", "utf-8", null)
        Utils.setOnClickListener(this, findViewById(iBack))
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = Restring.getString(this, com.obvalin.R.string.view_invoice)
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> performBackAction()
        }
    }

    /**
     * The result is set before Transition.exit runs, so the caller receives RESULT_OK, but the
     * bundle carries no values.
     */
    private fun performBackAction() {
        val bundle = Bundle()
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }

    /**
     * Overridden so that system back yields the same result as the toolbar back view.
     */
    override fun onBackPressed() {
        performBackAction()
    }
}
