/*
 * Shows a web page whose address and title come from the launch extras, with a shimmer placeholder
 * while it loads. Every load, whether the first one or a pull-to-refresh, goes through
 * reloadWebView. That method hides the swipe container, shows and starts the shimmer, then loads
 * the URL. MyWebViewClient's onPageFinished hides the shimmer, shows the container again and stops
 * the refresh spinner. Links followed inside the page load in this same WebView. Back and the
 * close control both set RESULT_OK and exit.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class DynamicSideMenuWebView : BaseActivity(), View.OnClickListener {
    private lateinit var webView: WebView
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    private val iCloseMenu: Int = R.id.llCloseMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_web_view)
        webView = findViewById(R.id.webViewInvoice)
        swipeContainer = findViewById(R.id.swipeContainer)

        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)

        // Auto start is off because reloadWebView starts the animation itself before each load.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        // The shimmer repeats until the page finishes and hides it.
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);

        val screenTitle: TextView = findViewById(R.id.tvLabel)

        // Both start as empty strings and keep those values when there are no extras, while
        // getString returns null for a key that is missing from the extras.
        var urlWebView: String? = ""
        var headerWebView: String? = ""

        if (intent.extras != null) {
            headerWebView = intent.extras!!.getString("header_webview")
            urlWebView = intent.extras!!.getString("url_webview")
        }

        webView.setWebViewClient(MyWebViewClient())
        webView.setWebChromeClient(WebChromeClient())
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)

        val webSettings: WebSettings = webView.getSettings()
        webSettings.setLoadsImagesAutomatically(true)
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)

        screenTitle.text = headerWebView

        reloadWebView(urlWebView)
        Utils.setOnClickListener(this, findViewById<View>(iCloseMenu))

        // The listener captures urlWebView, so a refresh reloads the launch address, not whatever
        // page the user has since navigated to.
        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                reloadWebView(urlWebView)
            }
        })
    }

    override fun onClick(view: View) {
        if (view.id == iCloseMenu) {
            performBackAction()
        }
    }

    private fun performBackAction() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    private fun reloadWebView(url: String?) {
        // The container is hidden while the shimmer shows, and onPageFinished reverses both
        // changes, so only one of them is visible at a time.
        swipeContainer.setVisibility(View.GONE)
        shimmerFrameLayout.setVisibility(View.VISIBLE)
        shimmerFrameLayout.startShimmerAnimation()

        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Returning true tells the WebView that the client handled the navigation, which it does
         * here by loading the request's URL into the same view.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                view.loadUrl(request.url.toString())
                Log.e("URL", request.url.toString() + "")
            }
            return true
        }

        /**
         * The String overload handles navigation the same way, for platforms that call this form
         * instead of the request form.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            view.loadUrl(url)
            Log.e("URL", url + "")
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // This is the only place the shimmer is hidden and the container shown again, so a
            // page that never reports finished leaves the placeholder on screen.
            shimmerFrameLayout.setVisibility(View.GONE)
            swipeContainer.setVisibility(View.VISIBLE)
            swipeContainer.setRefreshing(false)

        }
    }
}
