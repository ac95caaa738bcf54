/*
 * Gives screens a shared base: it filters touches while overlay blocking is on, checks
 * connectivity, and runs init then render from onCreate. Lifecycle calls are passed on to
 * AppManager. The companion's currentClass, shared by all instances, decides when
 * BaseApplication.isKillState is raised.
 */
package com.obvalin.structure

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Built on the first blocked touch and reused for the life of this activity, so repeated
     * blocked touches show one bar rather than stacking new ones.
     */
    private var snackbar: Snackbar? = null
    private val TAG = BaseActivity::class.java.name

    @get:JvmName("appManager")
    val appManager: AppManager
        get() = AppManager.getInstance()

    fun getAppManager(): AppManager = appManager

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return try {
            // A pending push flag lets exactly one touch through unfiltered and is cleared by it,
            // so the next touch goes through the overlay check again.
            if (AppManager.getInstance().isFirebasePush) {
                AppManager.getInstance().isFirebasePush = false
                super.dispatchTouchEvent(event)
            } else if (event != null && appManager.fleetInfo != null && appManager.fleetInfo.isBlockOverlay) {
                val type = event.getToolType(0)
                // Only touches whose first pointer reports an unknown tool type count as overlay
                // touches; finger, stylus and mouse input fall through to normal dispatch.
                if (type == MotionEvent.TOOL_TYPE_UNKNOWN) {
                    Log.e(TAG, "Overlay Touch")
                    if (snackbar == null) {
                        val parent = window.decorView
                        val callFleetAs = appManager.fleetInfo.getCallFleetAs(this)
                        // The agent_en text is used as a regular expression, and every match in
                        // the message is replaced with the fleet's own name for an agent.
                        snackbar =
                            Snackbar.make(
                                parent,
                                Restring.getString(
                                    this,
                                    R.string.please_disable_external_overlay_apps
                                ).replace(getString(R.string.agent_en).toRegex(), callFleetAs),
                                Snackbar.LENGTH_LONG
                            ).setDuration(2000)
                        val sbView = snackbar!!.view
                        val textView =
                            sbView.findViewById<TextView>(R.id.snackbar_text)
                        textView.maxLines = 3
                        textView.gravity = Gravity.CENTER_HORIZONTAL
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        }
                        textView.setTextAppearance(this, R.style.CustomTextAppearance_Light)
                        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
                        sbView.setBackgroundColor(
                            ContextCompat.getColor(
                                this,
                                R.color.snackbar_bg_color_error
                            )
                        )
                    }
                    // The false below means the views never receive the touch; the bar is shown
                    // again only after the previous one has gone.
                    if (!snackbar!!.isShown) {
                        snackbar!!.show()
                    }
                    false
                } else {
                    super.dispatchTouchEvent(event)
                }
            } else {
                super.dispatchTouchEvent(event)
            }
        } catch (e: Exception) {
            // Any failure while filtering drops the touch rather than dispatching it.
            false
        }
    }

    /**
     * Returns true when online; otherwise it shows the offline snackbar itself and returns false,
     * so callers need no message of their own.
     */
    fun checkInternet(): Boolean {
        if (NetworkUtils.isDeviceOnline(this)) {
            return true
        }
        Utils.snackBar(this, R.string.not_connected_to_internet_text)
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(0)
        render(savedInstanceState)
    }

    protected open fun init(layoutResourceId: Int) {
        if (layoutResourceId > 0) {
            setContentView(layoutResourceId)
        }
    }

    protected open fun render(savedInstanceState: Bundle?) {

    }

    fun onFragmentInitialized() {

    }

    override fun onResume() {
        super.onResume()
        BaseApplication.isKillState = false
        currentClass = this.componentName.className
        appManager.resume(this)
    }

    override fun onPause() {
        super.onPause()
        appManager.pause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // currentClass holds the class last resumed, so isKillState is raised only when that class
        // is destroyed; after A then B resume, destroying A leaves it false, and two instances of
        // one class count as a match.
        if (currentClass != null && currentClass == this.componentName.className) {
            BaseApplication.isKillState = true
        }
    }

    companion object {
        private var currentClass: String? = null
    }
}
