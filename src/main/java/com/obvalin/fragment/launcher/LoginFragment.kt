/*
 * Drives the sign-in screen hosted by LauncherActivity: it reads a username and password, checks
 * that neither is empty, locks the form and passes both to the activity. It also lets the user
 * pick a server mode from a single-choice dialog, or enter a scheme, host, port, device type and
 * optional access token in a manual dialog whose values go to Config, Prefs and Dependencies. The
 * activity reference is captured in onAttach and every view is bound in init before any listener
 * can fire. Sign-in, forgot-password, sign-up and server taps all arrive through one onClick,
 * matched against the stored view IDs.
 */
package com.obvalin.fragment.launcher

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.obvalin.BuildConfig
import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.activities.SignUpActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.plugin.MaterialEditText
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Log
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

class LoginFragment : BaseFragmentX(), View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {
    private val TAG = LoginFragment::class.java.simpleName
    private val iSignIn = R.id.btnSignIn
    private val iServer = R.id.tvServerName
    private val iForgotPassword = R.id.tvForgotPassword
    private val iSignUp = R.id.tvSignUp

    private lateinit var etEmail: MaterialEditText
    private lateinit var etPassword: MaterialEditText
    private lateinit var btnSignIn: Button
    private lateinit var tvServer: TextView
    private lateinit var tvSignUp: TextView
    private lateinit var tvForgotPassword: TextView

    private var isPasswordShowing = false
    private var changeServerDialog: AlertDialog? = null
    private lateinit var activity: LauncherActivity

    companion object {

        /**
         * Single cached fragment shared across callers; it stays cached until setInstance replaces
         * or clears it.
         */
        private var loginFragment: LoginFragment? = null

        /**
         * Creates the fragment on the first call and returns that same object on every later call;
         * after setInstance(null) the next call creates a fresh one.
         */
        fun getInstance(): LoginFragment {
            if (null == loginFragment) {
                loginFragment = LoginFragment()
            }
            return loginFragment as LoginFragment
        }

        fun setInstance(loginFragment: LoginFragment?) {
            LoginFragment.loginFragment = loginFragment
        }

        /**
         * Colors the whole string with one span; SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
         * right after it from taking the same color, so the two appended parts of the sign-up
         * label keep their own colors.
         */
        private fun getColoredString(mString: String, colorId: Int): Spannable {
            val spannable = SpannableString(mString)
            spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }

    /**
     * Writes nothing and does not call super, so this fragment adds no state of its own to the
     * bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is any other activity; every later use of activity
        // relies on this lateinit having been set here, before onCreateView runs.
        activity = context as LauncherActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        init(view)
        return view
    }

    /**
     * All lateinit views must be assigned here before any listener or click can reach them, so
     * this runs inside onCreateView right after inflation.
     */
    private fun init(parentView: View) {
        etEmail = parentView.findViewById(R.id.etEmail)
        etPassword = parentView.findViewById(R.id.etPassword)
        btnSignIn = parentView.findViewById(iSignIn)
        tvServer = parentView.findViewById(iServer)
        tvSignUp = parentView.findViewById(iSignUp)
        tvForgotPassword = parentView.findViewById(iForgotPassword)

        etPassword.setOnEditorActionListener(this)
        Utils.bindFocusChangeListener(etEmail, etPassword)
        AppManager.getInstance().loadCredentials(activity, etEmail)

        val tvServerVersionName = parentView.findViewById<TextView>(R.id.tvAppVersionName)
        val isRelease = Config.isRelease()
        // The version label shows only in release builds and is removed from layout otherwise.
        tvServerVersionName.visibility = if (isRelease) View.VISIBLE else View.GONE

        tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE

        Utils.setOnClickListener(this, btnSignIn, tvServer, tvForgotPassword, tvSignUp)

        setPasswordListener()

        try {
            // Guards the Restring lookups so labels are set only while the fragment is attached;
            // any exception here is printed and the remaining labels keep their layout text.
            if (isAdded) {
                tvSignUp.append(getColoredString(Restring.getString(activity, R.string.new_user), ContextCompat.getColor(activity, R.color.black_30)))
                tvSignUp.append(getColoredString(" " + Restring.getString(activity, R.string.sign_up), ContextCompat.getColor(activity, R.color.accent)))

                tvServerVersionName.text = Restring.getString(activity, R.string.version_text) + " " + Dependencies.getAppVersionName(activity)
                val tvSignInText = parentView.findViewById<TextView>(R.id.tvSignInText)
                tvSignInText.text = Restring.getString(activity, R.string.sign_in)
                etEmail.hint = if (Config.isWhiteLabel) Restring.getString(activity, R.string.username_text) else Restring.getString(activity, R.string.username)
                etPassword.hint = Restring.getString(activity, R.string.password_hint)
                tvForgotPassword.text = Restring.getString(activity, R.string.forgot_password)
                btnSignIn.text = Restring.getString(activity, R.string.sign_in)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Stored as false every time this view is built, so a true saved by the manual server
        // dialog lasts only until the launcher creates this screen again.
        Dependencies.saveAccessTokenEnabled(activity, false)
    }

    override fun onClick(v: View) {
        // The IDs are held in vals so this when can compare them; clicks on any other view fall
        // through and do nothing.
        when (v.id) {
            iSignIn -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_view_sign_in")
                attemptLogin()
            }

            iServer -> openChangeServerDialog()

            iForgotPassword -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_view_forgot_password")
                gotoForgotPasswordScreen()
            }

            iSignUp -> Transition.startActivity(activity, SignUpActivity::class.java)
        }
    }

    /**
     * Shows a dialog for selecting the server mode of the application.
     */
    private fun openChangeServerDialog() {
        val builder = AlertDialog.Builder(activity)
        // Names follow the enum's declaration order, and position starts at 0, so the first mode
        // is preselected when the stored mode name matches none of them.
        val appModes = Array(Config.AppMode.values().size) { "" }
        val currentAppModeName = Config.getCurrentAppModeName(activity)
        var position = 0

        for (i in Config.AppMode.values().indices) {
            appModes[i] = Config.AppMode.values()[i].name
            if (currentAppModeName == appModes[i]) {
                position = i
            }
        }

        builder.setSingleChoiceItems(appModes, position) { _, which ->
            val appModeName = appModes[which]
            tvServer.text = appModeName

            // MANUAL does not change the app mode yet; Config.setAppMode with MANUAL happens only
            // when Done is pressed in the manual dialog.
            if (appModeName.equals("MANUAL", ignoreCase = true)) {
                changeServerDialog?.dismiss()
                openManualServerDialog()
            } else {
                // Any preset mode resets the device type to the build's value and turns sign-up
                // on, then shows or hides the sign-up link from the value just stored.
                Dependencies.saveDeviceType(activity, BuildConfig.OBVALIN_ANDROID_DEVICE_TYPE)
                Dependencies.setSignupEnable(activity, true)

                tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE
                Config.setAppMode(activity, appModeName)
            }
            // Runs after both branches; in the MANUAL branch the dialog was already dismissed
            // before the manual dialog opened.
            changeServerDialog?.dismiss()
        }

        changeServerDialog = builder.create()
        changeServerDialog?.show()
    }

    private fun openManualServerDialog() {
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_manual_server, null)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)

        val etScheme: EditText = dialogView.findViewById(R.id.etScheme)
        val etHost: EditText = dialogView.findViewById(R.id.etHost)
        val etPort: EditText = dialogView.findViewById(R.id.etPort)
        val etDeviceType: EditText = dialogView.findViewById(R.id.etDeviceType)
        val etAccessToken: EditText = dialogView.findViewById(R.id.etAccessToken)
        val tvAccessToken: TextView = dialogView.findViewById(R.id.tvAccessToken)
        val cbSignup: CheckBox = dialogView.findViewById(R.id.cbSignup)
        val cbLogs: CheckBox = dialogView.findViewById(R.id.cbLogs)
        val btnDone: Button = dialogView.findViewById(R.id.btnDone)
        val btnCancel: Button = dialogView.findViewById(R.id.btnCancel)
        val tvManualUrl: TextView = dialogView.findViewById(R.id.tvManualUrl)
        val tvUrlError: TextView = dialogView.findViewById(R.id.tvUrlError)
        tvUrlError.visibility = View.GONE

        etDeviceType.setText(Dependencies.getDeviceType(activity).toString())
        cbSignup.isChecked = Dependencies.isSignupEnabled(activity)
        cbLogs.isChecked = Dependencies.isApiPrintEnabled()
        // Not cancelable, so only Cancel or Done can close it, and each of them sets tvServer
        // again or stores the manual settings.
        builder.setCancelable(false)

        // The access-token fields stay hidden until the URL preview is long-pressed.
        tvManualUrl.setOnLongClickListener {
            tvAccessToken.visibility = View.VISIBLE
            etAccessToken.visibility = View.VISIBLE
            true
        }

        if (!Utils.isEmpty(etScheme)) {
            tvManualUrl.text = etScheme.text
        }

        val currentAppModeName: String = Config.getCurrentAppModeName(activity)
        val hostAndPort: Array<String> = if (currentAppModeName.equals("APP", ignoreCase = true)) {
            Config.AppMode.APP.serverUrl.split("://").toTypedArray()[1].split("/").toTypedArray()
        } else {
            Config.getServerUrl(activity).split("://").toTypedArray()[1].split(":").toTypedArray()
        }

        etHost.setText(hostAndPort[0])

        if (hostAndPort.size > 1) {
            // A second part of exactly "/" leaves the port empty; otherwise the text before its
            // first "/" is used, so "8080/" becomes "8080".
            etPort.setText(if(hostAndPort[1].equals("/",true)) "" else hostAndPort[1].split("/").toTypedArray()[0])
        }

        tvManualUrl.text = "${etScheme.text}://${etHost.text}:${etPort.text}/"

        val alertDialog = builder.create()

        btnCancel.setOnClickListener {
            alertDialog.dismiss()
            // The mode list already set tvServer to MANUAL, so cancelling puts back the stored
            // mode's name.
            tvServer.text = Config.getCurrentAppModeName(activity)
        }

        btnDone.setOnClickListener {
            val url = "${etScheme.text}://${etHost.text}:${etPort.text}/"
            // The URL is stored before the mode is switched to MANUAL, matching the same format
            // the preview shows.
            Prefs.with(activity).save("obvalin_app_manual_mode", url)
            Config.setAppMode(activity, Config.AppMode.MANUAL.name)
            // An empty device type field falls back to the build's device type, the value stored
            // when a preset mode is picked; non-numeric text throws here, after the URL and app
            // mode have already been saved.
            Dependencies.saveDeviceType(activity, if (Utils.isEmpty(etDeviceType)) BuildConfig.OBVALIN_ANDROID_DEVICE_TYPE else Utils.get(etDeviceType).toInt())
            Dependencies.setSignupEnable(activity, cbSignup.isChecked)
            Dependencies.saveApiPrintEnabled(cbLogs.isChecked)
            tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE
            // Only a non-empty token is stored; it also sets the token flag and restarts
            // LauncherActivity after finishing every activity in this task.
            if (!Utils.isEmpty(etAccessToken.text.toString())) {
                Dependencies.saveAccessToken(activity, etAccessToken.text.toString())
                Dependencies.saveAccessTokenEnabled(activity, true)
                activity.finishAffinity()
                val intent = Intent(activity, LauncherActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
            }
            Log.e("app mode: ", url)
            alertDialog.dismiss()
        }

        etScheme.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The error hides on every edit and is shown again in afterTextChanged only if the
            // scheme ends up empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                tvUrlError.visibility =  View.GONE

            }

            override fun afterTextChanged(s: Editable) {
                if(etScheme.text.isEmpty()){
                    tvUrlError.visibility =  View.VISIBLE
                }
                tvManualUrl.text = "${etScheme.text}://${etHost.text}:${etPort.text}/"
            }
        })

        etHost.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                tvUrlError.visibility =  View.GONE
            }

            override fun afterTextChanged(s: Editable) {
                if(etHost.text.isEmpty()){
                    tvUrlError.visibility =  View.VISIBLE
                }
                tvManualUrl.text = "${etScheme.text}://${etHost.text}:${etPort.text}/"
            }
        })

        // The port has no empty check, so only the preview is refreshed.
        etPort.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                tvManualUrl.text = "${etScheme.text}://${etHost.text}:${etPort.text}/"
            }
        })
        alertDialog.show()
        // Focuses the host field with the keyboard open once the dialog is on screen.
        Utils.showSoftKeyboard(activity, etHost)
    }

    private fun gotoForgotPasswordScreen() {
        // The activity's flag plus delayClickable keep a quick second tap from opening the
        // forgot-password screen twice.
        if (!activity.forgotPasswordClickable) {
            return
        }
        activity.delayClickable()
        val bundle = Bundle()
        // Whatever is in the username field is passed on so the next screen can start from it.
        bundle.putString("email", Utils.get(etEmail))
        activity.showForgotPasswordScreen(ForgotPasswordFragment.getInstance(bundle))
    }

    /**
     * The username is checked before the password, so with both empty only the username message
     * shows; the activity is called only when both are non-empty.
     */
    private fun attemptLogin() {
        try {
            val email = Utils.get(etEmail)
            if (email.isEmpty()) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_username_text))
                return
            }
            val password = Utils.get(etPassword)
            if (password.isEmpty()) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_password_text))
                return
            }
            loginViaEmail()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loginViaEmail() {
        Utils.hideSoftKeyboard(activity)
        // Locks the form before the request starts so the button cannot send a second sign-in
        // while this one is in progress.
        manageVisibilityAccess(true)
        activity.loginViaEmailPassword(Utils.get(etEmail), Utils.get(etPassword))
    }

    /**
     * true hides forgot-password (INVISIBLE keeps its space), makes the button unclickable,
     * disables sign-up and shows the signing-in label; false reverses every step and restores the
     * sign-in label.
     */
    fun manageVisibilityAccess(isLocked: Boolean) {
        try {
            Utils.setVisibility(if (isLocked) View.INVISIBLE else View.VISIBLE, tvForgotPassword)

            btnSignIn.isClickable = !isLocked
            tvSignUp.isEnabled = !isLocked
            val signingInText = Restring.getString(activity, if (isLocked) R.string.signing_in_text else R.string.sign_in)
            btnSignIn.text = signingInText
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        when (purpose) {
            // Purpose 605 calls loginViaEmail directly, without the empty-field checks in
            // attemptLogin; any other purpose is ignored.
            605 -> loginViaEmail()
        }
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            // Done on the keyboard acts like tapping Sign In; returning false lets the default
            // editor action run as well.
            EditorInfo.IME_ACTION_DONE -> btnSignIn.performClick()
        }
        return false
    }

    private fun setPasswordListener() {
        // Each tap on the password field swaps between the masked password input type and plain
        // text and flips the matching end icon.
        etPassword.setOnClickListener {
            try {
                if (isPasswordShowing) {
                    isPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, etPassword)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                } else {
                    isPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, etPassword)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT
                }
                // Moves the cursor to the end after the input type has changed, so typing
                // continues after the existing text.
                etPassword.setSelection(etPassword.text!!.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
