/*
 * Runs the launcher flow. On the first resume it either logs in silently with a stored access
 * token behind a splash fragment, or shows the splash for a moment and then the login fragment for
 * credential sign-in. Both paths first compute a login status from connectivity, Play services,
 * the push device token, GPS state and a known location, and only SUCCESS sends a request. Any
 * other status is shown in an indefinite snackbar, and later callbacks (location fix, token
 * arrival, permission grant, activity result, retry dialogs) all lead back through
 * performLoginAction. Login mode, status, current screen and the per-fragment "added" flags decide
 * which fragment transaction runs, and they are saved and restored when the activity is recreated.
 */
package com.obvalin

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.snackbar.Snackbar
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes.StatusCode
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.FestivalTheme
import com.obvalin.appdata.Constants.LaunchScreen
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fcm.FCMTokenInterface
import com.obvalin.fcm.MyFirebaseInstanceId
import com.obvalin.fcm.MyFirebaseMessagingService
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.listener.OnLoginFailedListener
import com.obvalin.location.LocationAccess
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.LoginData
import com.obvalin.model.Translation
import com.obvalin.model.userdata.RuleDefinationLocal
import com.obvalin.model.userdata.RuleDefinition
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Locale

/**
 * Controls initial authentication process of the driver. Shows Login, Forgot
 * Password and Splash Screen.
 */
class LauncherActivity : BaseActivity(), View.OnClickListener, LocationFetcher.OnLocationChangedListener, FCMTokenInterface, OnLoginFailedListener {
    /**
     * View id of the back container; onClick compares clicked ids against it, and its visibility
     * tells performBackAction whether the forgot password screen is on top.
     */
    private val iBack = R.id.llBack


    /** [Activity] TAG displayed in logs  */
    private val TAG = LauncherActivity::class.java.simpleName

    /**
     * Debounce flag for the back control; delayClickable clears it for 500 ms, so back taps inside
     * that window are dropped by onClick.
     */
    @JvmField
    var forgotPasswordClickable: Boolean = true

    /** Login Mode for authentication.  */
    private var loginMode: Constants.LoginMode? = null

    /**
     * Screen last shown by one of the show methods; displayStatus, showRetryDialog, onLoginFailed
     * and onActivityResult branch on it, and it is saved across recreation.
     */
    private var currentScreen: LaunchScreen? = null
    /**
     * Set at the start of resolveAction so onResume performs the start-up decision once per
     * activity, including after a restore, where the saved value is read back.
     */
    private var isActionResolved = false
    private lateinit var llBack: LinearLayout
    /**
     * These three flags record whether each fragment is already in the container, so each
     * transaction adds a fragment at most once and otherwise only shows or hides it.
     */
    private var isSplashScreenAdded = false
    private var isSignInScreenAdded = false
    private var isForgotPasswordScreenAdded = false
    private var manager: FragmentManager? = null
    /**
     * Time of the previous back press outside the forgot password screen; a second press within
     * 2000 ms of it exits.
     */
    private var lastTimeStamp: Long = 0
    /**
     * Single indefinite snackbar reused by displayStatus for status messages instead of stacking
     * new ones.
     */
    private var snackbar: Snackbar? = null
    /**
     * Latest login status, written by evaluateLoginStatus and by the response callbacks;
     * IN_PROGRESS short-circuits further evaluation and credential requests.
     */
    private var loginStatus: Constants.LoginStatus? = null
    /**
     * Keeps the API 29+ location rationale dialog from being stacked; only loginViaEmailPassword
     * resets it.
     */
    private var isLocationDialogVisible = false
    /**
     * Credentials are kept so performLoginAction can repeat a credential login from retry dialogs,
     * callbacks and restores.
     */
    private var email:String? = null
    private var password: String? = null
    /**
     * Read from Dependencies in resolveAction and reused by every retry in access token mode.
     */
    private var accessToken: String? = null
    /**
     * Created on the first start, reconnected on later starts, and destroyed on pause and after
     * the first usable fix.
     */
    private var locationFetcher: LocationFetcher? = null

    /************************************ Views  */
    private lateinit var imgNoInternet: ImageView
    /**
     * Retry button; onLoginFailed shows it for failures outside credential mode, and pressing it
     * hides it again and retries.
     */
    private lateinit var btnRefresh: Button

    private val iRefresh = R.id.btnRefresh
    /**
     * True while the "Permissions Required" dialog is up; onResume then skips permission and
     * location checks so it does not prompt again behind the dialog.
     */
    private var isPermissionDialogShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent extras are handed to Dependencies before the task root check, so they are set
        // even when this instance finishes at once.
        Dependencies.setHippoBundle(intent.extras)
        // When launched on top of an existing task, the activity finishes before inflating any
        // layout, leaving the task's root activity in front.
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(R.layout.activity_launcher)
        // initID must come first, because setStrings writes to btnRefresh, which initID binds.
        initID()
        setStrings()
        installProvider()
        setTokenCallBack()
    }

    /**
     * Asks the Play services provider installer to update the security provider asynchronously;
     * both outcomes are ignored and any exception thrown by the call is only printed.
     */
    private fun installProvider() {
        try {
            ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {
                }

                override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun setStrings() {
        btnRefresh.text = Restring.getString(this, R.string.retry_text)
    }

    /**
     * LocationUtils is initialised before any location is read, and loginMode starts as NONE so
     * performLoginAction does nothing until a login path chooses a mode.
     */
    private fun initID() {
        LocationUtils.init(this)
        manager = supportFragmentManager
        loginMode = Constants.LoginMode.NONE
        llBack = findViewById(iBack)
        llBack.setOnClickListener(this)
        btnRefresh = findViewById(iRefresh)
        imgNoInternet = findViewById(R.id.imgNoInternet)
        btnRefresh.setOnClickListener(this)
    }

    private fun setTokenCallBack() {
        Log.e(TAG, "init")
        Log.e(TAG, "currentTimeMillis=" + System.currentTimeMillis())
        // The device token callback is registered only when Play services are available;
        // checkPlayServices may show its own error dialog here.
        if (checkPlayServices()) MyFirebaseInstanceId.setCallback(this, this)
        MyFirebaseMessagingService.clearNotification(this)
    }

    override fun onClick(v: View) {
        Log.e(TAG, "onClick")
        val id = v.id
        if (id == iBack) {
            // Taps inside the 500 ms debounce window are dropped.
            if (!forgotPasswordClickable) {
                return
            } else {
                delayClickable()
                performBackAction()
            }
        } else if (id == iRefresh) {
            // Hides the retry UI first, then repeats the login in whatever mode is current.
            btnRefresh.visibility = View.INVISIBLE
            imgNoInternet.visibility = View.INVISIBLE
            performLoginAction()
        }
    }

    /**
     * Clears the flag at once and posts its reset 500 ms later on the Handler bound to the calling
     * thread's looper.
     */
    fun delayClickable() {
        Handler().postDelayed({ forgotPasswordClickable = true }, 500)
        forgotPasswordClickable = false
    }

    private fun performBackAction() {
        Log.e(TAG, "performBackAction")
        // llBack is visible only while the forgot password screen is shown, so back returns to
        // login with the reverse animation and removes that fragment. Otherwise it is a double-tap
        // exit: a press at 10000 ms shows the hint and stores the time, a press at 11500 ms (1500
        // apart) exits, and a press at 12500 ms would show the hint again.
        if (llBack.visibility == View.VISIBLE) showSignInScreen(ForgotPasswordFragment.getInstance(null), false) else {
            appManager.logFirebaseEvent("sign_in_view_android_back")
            val currentTimeStamp = System.currentTimeMillis()
            if (currentTimeStamp - lastTimeStamp > 2000) {
                Utils.snackBar(this, Restring.getString(this, R.string.tap_again_to_exit_text),
                        findViewById<View>(R.id.rlParent), 2)
                lastTimeStamp = currentTimeStamp
            } else Transition.exit(this)
        }
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Saves every flag and enum that the show methods and the login logic branch on, so a
        // recreated activity can rebuild the same screen and retry the same mode.
        savedInstanceState.putBoolean(IS_ACTION_RESOLVED, isActionResolved)
        savedInstanceState.putSerializable(CURRENT_SCREEN, currentScreen)
        savedInstanceState.putBoolean(IS_SPLASH_SCREEN_ADDED, isSplashScreenAdded)
        savedInstanceState.putBoolean(IS_SIGN_IN_SCREEN_ADDED, isSignInScreenAdded)
        savedInstanceState.putBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, isForgotPasswordScreenAdded)
        savedInstanceState.putSerializable(LOGIN_MODE, loginMode)
        savedInstanceState.putSerializable(LOGIN_STATUS, loginStatus)
        Log.e(TAG, loginStatus.toString() + ", " + loginMode)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.e(TAG, "onRestoreInstanceState")
        // Restore runs after onCreate and before onResume, so the restored isActionResolved keeps
        // onResume from calling resolveAction again.
        isActionResolved = savedInstanceState.getBoolean(IS_ACTION_RESOLVED, false)
        currentScreen = savedInstanceState.getSerializable(CURRENT_SCREEN) as LaunchScreen?
        isSplashScreenAdded = savedInstanceState.getBoolean(IS_SPLASH_SCREEN_ADDED, false)
        isSignInScreenAdded = savedInstanceState.getBoolean(IS_SIGN_IN_SCREEN_ADDED, false)
        isForgotPasswordScreenAdded = savedInstanceState.getBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, false)
        loginMode = savedInstanceState.getSerializable(LOGIN_MODE) as Constants.LoginMode?
        loginStatus = savedInstanceState.getSerializable(LOGIN_STATUS) as Constants.LoginStatus?
        displayStatus()
        Log.e(TAG, loginStatus.toString() + ", " + loginMode + ", " + currentScreen)
        Log.e(TAG, "onRestoreInstanceState: SPLASH(" + isSplashScreenAdded + "), LOGIN(" + isSignInScreenAdded + "), FORGOT(" + isForgotPasswordScreenAdded + ")")
        try {
            val fragments = supportFragmentManager.fragments
            for (fragment in fragments) {
                // Points each fragment class's stored instance at the fragment the FragmentManager
                // restored, so later getInstance calls hide and show those rather than fresh ones.
                if (fragment is LoginFragment) LoginFragment.setInstance(fragment) else if (fragment is SplashFragment) SplashFragment.setInstance(fragment) else if (fragment is ForgotPasswordFragment) ForgotPasswordFragment.setInstance(fragment)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (null != currentScreen) {
            when (currentScreen) {
                LaunchScreen.SPLASH -> showSplashScreen()
                // Passes the splash fragment so it is hidden; the restored sign-in flag keeps
                // LoginFragment from being added a second time.
                LaunchScreen.LOGIN -> showSignInScreen(SplashFragment.getInstance(), true)
                LaunchScreen.FORGOT_PASSWORD -> showForgotPasswordScreen(ForgotPasswordFragment.getInstance(null))
                else -> {
                }
            }
        }
        // Applies the queued transactions at once, so the screens are in place before the login is
        // retried.
        manager!!.executePendingTransactions()
        // Retries in the restored mode; with NONE or null this does nothing.
        performLoginAction()
    }

    override fun onResume() {
        try {
            super.onResume()
            Log.d("ss","------onResume" + isPermissionDialogShowing)
            // Skipped while the settings dialog is up; its buttons clear the flag, and the next
            // resume then checks again.
            if(!isPermissionDialogShowing) {
                checkIMEIPermissions()
                startLocationFetcher()
            }
            // Makes the start-up decision only once; after that, resumes only refresh permissions
            // and location.
            if (!isActionResolved) resolveAction()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startLocationFetcher() {
        // Starts location updates only when the location check passes, with this activity as the
        // listener; an existing fetcher is reconnected instead of being recreated.
        if (!checkLocationPermissions()) return else if (null == locationFetcher) locationFetcher = LocationFetcher(this, 1000L, 2, this) else locationFetcher!!.connect()
    }

    private fun checkLocationPermissions(): Boolean {
        // On API 29+, if coarse location is missing, a non-cancelable rationale appears whose
        // Allow button requests both permissions with request code 1, and the method returns
        // false. While isLocationDialogVisible is set, later calls return false without another
        // dialog. Otherwise the result of askUserToGrantPermission is returned.
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            if (!appManager.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (isLocationDialogVisible) return false
                else isLocationDialogVisible = true
                AlertDialog.Builder(this)
                        .setTitle(R.string.location_permission_necessary)
                        .setMessage(getString(R.string.app_name) + " " + getString(R.string.background_location_permission))
                        .setPositiveButton(Restring.getString(this, R.string.allow)) { di, i ->
                            appManager.askUserToGrantPermission(this@LauncherActivity, permissions,
                                    Restring.getString(this@LauncherActivity, R.string.please_grant_permission_location_text),
                                    1)
                        }.setCancelable(false)
                        .show()
                return false
            }
        }
        return appManager.askUserToGrantPermission(this, permissions,  Restring.getString(this, R.string.please_grant_permission_location_text),
                1)
    }

    private fun checkIMEIPermissions(): Boolean {
        val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE)

        // Same pattern for phone state, with request code 6; onRequestPermissionsResult does
        // nothing special for this code when it is granted.
        return appManager.askUserToGrantPermission(this, permissions,  Restring.getString(this, R.string.please_grant_permission_phone_text),
                6)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult: " + requestCode)
        // An empty permissions array means the request was interrupted, so nothing is decided.
        if (permissions.isEmpty()) return
        var allGranted = true
        // An empty grantResults with permissions present leaves allGranted true. For [GRANTED,
        // DENIED] the loop stops at the second entry with allGranted false.
        if (grantResults.isNotEmpty()) {
            for (grantResult in grantResults) if (PackageManager.PERMISSION_GRANTED != grantResult) {
                allGranted = false
                break
            }
        }
        if (!allGranted) {
            var setToNeverAskAgain = false
            for (permission in permissions) {
                // A permission that is still denied and for which no rationale should be shown is
                // treated as set to "never ask again"; one such permission is enough to show the
                // settings dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) Log.e("denied", permission) else if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, permission)) {
                    Log.e("set to never ask again", permission)
                    setToNeverAskAgain = true
                } else Log.e("allowed", permission)
            }
            if (setToNeverAskAgain) {
                // The guard keeps the dialog from stacking when several denials arrive before it
                // is closed.
                if (!isPermissionDialogShowing) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Permissions Required")
                    builder.setMessage("You have forcefully denied some of the required permissions " + "for this action. Please open settings, go to permissions and allow them.")
                    builder.setPositiveButton("Settings") { dialog, which ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null))
                        // The settings screen is launched as a new task; returning from it
                        // triggers onResume, which runs the checks again once the flag is cleared.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        isPermissionDialogShowing = false
                    }.setNegativeButton("Cancel") { dialog, which -> isPermissionDialogShowing = false }.setCancelable(false)
                    builder.create().show()
                    isPermissionDialogShowing = true
                }
            }
        } else {
            // Request code 1 is the one the location checks use, so a grant here starts location
            // updates at once.
            if (1 == requestCode) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLocationFetcher()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Updates stop while the activity is paused; onResume starts them again through
        // startLocationFetcher.
        if (null != locationFetcher) locationFetcher!!.destroy()
    }

    private fun resolveAction() {
        isActionResolved = true
        Log.e(TAG, "resolveAction")
        accessToken = Dependencies.getAccessToken(this)
        // With no stored token, the user signs in. A manual_logout extra set to true goes straight
        // to sign-in. Otherwise the splash shows for 1000 ms before switching to sign-in, and any
        // exception while reading extras also goes straight to sign-in.
        if (Utils.isEmpty(accessToken)) {
            val extras = intent.extras
            if (extras != null) {
                try   {
                    val isManualLogout= extras.getBoolean("manual_logout",false)
                    if(isManualLogout){
                        showSignInScreen(SplashFragment.getInstance(), true)
                    }else {
                        showSplashScreen()
                        // show the sign in screen after 1 sec
                        Handler().postDelayed({ showSignInScreen(SplashFragment.getInstance(), true) }
                                , 1000L)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    showSignInScreen(SplashFragment.getInstance(), true)
                }
            } else {
                showSplashScreen()
                // show the sign in screen after 1 sec
                Handler().postDelayed({ showSignInScreen(SplashFragment.getInstance(), true) }
                        , 1000L)
            }
        } else loginViaAccessToken(accessToken)
    }

    /**
     * This function will perform login operation with an already generated [accessToken].
     * @param accessToken [String] returned in login response
     */
    private fun loginViaAccessToken(accessToken: String?) {
        // Shows the splash, sets token mode and evaluates status without the internet check, so an
        // offline device can still reach the cached-data branch. A failed permission check goes
        // through onLoginFailed with code 0, and a version code of 0 stops silently. Only SUCCESS
        // sends a request; other statuses wait for their callback to call performLoginAction.
        Log.e(TAG, "loginViaAccessToken")
        showSplashScreen()
        loginMode = Constants.LoginMode.ACCESS_TOKEN
        loginStatus = evaluateLoginStatus(false)
        displayStatus()
        if (!checkLocationPermissions()) {
            onLoginFailed()
            return
        }
        if(!checkIMEIPermissions()) {
            onLoginFailed()
            return
        }
        if (isVersionInvalid()) return
        // With caching enabled and no network, the stored login data is parsed directly instead of
        // calling the server.
        if (appManager.isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
            val loginDataParser = LoginDataParser(this)
            val loginData = Dependencies.getLoginData(this)
            loginDataParser.parseLoginData(loginData)
            return
        }
        if (loginStatus == Constants.LoginStatus.SUCCESS) {
            // The parameters are passed to Dependencies with a listener; the request is sent only
            // in onSuccess, using the builder handed back, and its response goes to the
            // token-login resolver.
            Dependencies.getAdvertisingIDWithParam(this, CommonParams.Builder()
                    .add("device_type", Dependencies.getDeviceType(this).toString())
                    .add("access_token", accessToken)
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .add("latitude", LocationUtils.getLastLatLng(this).latitude)
                    .add("longitude", LocationUtils.getLastLatLng(this).longitude)
                    .add("app_version", Dependencies.getAppVersionCode(this))
                    .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                    .add("imei_number", Dependencies.getDeviceId(this))
                    .add("store_version", Dependencies.getAppVersionName(this))
                    .add("bat_lvl", Utils.getBatteryLevel(this))
                    .add("version", "v2")
                    .add("apk_validation",1)
                    , object : AdvertisingIDListener {
                override fun onSuccess(builder: CommonParams.Builder?) {
                    // A null builder passes a null map to the request through the safe calls.
                    RestClient.getApiInterface(this@LauncherActivity).fleetAccessTokenLogin(builder?.build()?.map)
                            .enqueue(getResponseResolver(true))
                }
            })
        }
    }

    /**
     * This function will display any [loginStatus] to user if needed.
     */
     fun displayStatus() {
        // While the splash carries a festival theme, no status is shown and the existing snackbar
        // is left as it is.
        if (currentScreen == LaunchScreen.SPLASH && FestivalTheme.getTheme() !== FestivalTheme.NONE)
            return
        // A null status gives an empty message, which leads to the dismiss branch.
        val message = loginStatus?.getMessage(this) ?: ""
        // Any visible snackbar is dismissed when there is no message, or when the login screen is
        // up and the status is IN_PROGRESS or SUCCESS. For example, IN_PROGRESS on LOGIN dismisses
        // it, while IN_PROGRESS on SPLASH shows the message.
        if ("".equals(message,true) ||
                currentScreen == LaunchScreen.LOGIN &&
                (loginStatus == Constants.LoginStatus.IN_PROGRESS ||
                        loginStatus == Constants.LoginStatus.SUCCESS)) {
            snackbar?.run {
                if(isShown) dismiss()
            }
        } else {
            // A snackbar already on screen only gets its text replaced, which returns early and
            // avoids stacking.
            snackbar?.run {
                if(isShown) {
                    setText(message)
                    return
                }
            }
            try {
                // Creates an indefinite, centred, three-line snackbar on the content view; it
                // stays until a later displayStatus, a failure or showForgotPasswordScreen
                // dismisses it.
                snackbar = Snackbar.make(window.decorView.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                val view = snackbar!!.view
                val tvSnackBar = view.findViewById<TextView>(R.id.snackbar_text)
                tvSnackBar.maxLines = 3
                tvSnackBar.gravity = Gravity.CENTER_HORIZONTAL
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) tvSnackBar.textAlignment = View.TEXT_ALIGNMENT_CENTER
                tvSnackBar.setTextAppearance(this, R.style.CustomTextAppearance_Light)
                tvSnackBar.setTextColor(ContextCompat.getColor(this, R.color.white))
                view.setBackgroundColor(ContextCompat.getColor(this, R.color.black_30))
                snackbar!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This function will be executed in response of a login request.
     * If login operation is successful then need to perform next operations
     * otherwise terminate the process.
     */
    private fun getResponseResolver(isLoginViaAccessToken:Boolean): ResponseResolver<CommonResponse?> {
        // Creating the resolver sets IN_PROGRESS and displays it before the request is sent; that
        // status blocks evaluateLoginStatus and fleetLoginViaEmailPassword until the failure
        // branch sets another. The success branch leaves loginStatus unchanged.
        Log.e(TAG, "getResponseResolver")
        loginStatus = Constants.LoginStatus.IN_PROGRESS
        displayStatus()
        return object : ResponseResolver<CommonResponse?>(this,false,true) {
            override fun success(commonResponse: CommonResponse) {
                if (loginMode == Constants.LoginMode.CREDENTIALS)
                    // Credentials are saved only in credential mode; email is lower-cased with the
                    // default locale, and the non-null assertion depends on loginViaEmailPassword
                    // having set it.
                    appManager.saveCredentials(this@LauncherActivity, email!!.lowercase(Locale.getDefault()))
                val result = commonResponse.toResponseModel(LoginData::class.java) as LoginData
                // Login data is stored before translations are fetched, so the cached-login paths
                // can parse it later.
                Dependencies.saveLoginData(this@LauncherActivity, result)
                val languageCode = Dependencies.getStringLocale(this@LauncherActivity)
                // Parsing of the result is left to setTranslation, which does it on every path.
                setTranslation(isLoginViaAccessToken ,languageCode,result)

                // update rule definition
                val fleetInfo = result.fleetInfo
                // Rule definitions are read from the first fleetInfo entry.
                val ruleDefinations : List<RuleDefinition>? = fleetInfo[0].fleet_actions
                val mapRuleDefination:HashMap<Int,RuleDefinition> = HashMap<Int,RuleDefinition>()
                val ruleDefination = RuleDefinationLocal()

                if(ruleDefinations != null){
                    var i=0
                    // Builds a map keyed by actionType, where a later entry replaces an earlier
                    // one with the same key. Types 3, 5, 3 give keys 3 and 5, with key 3 holding
                    // the third entry.
                    while (i < ruleDefinations.size){
                        val key = ruleDefinations[i].actionType
                        mapRuleDefination[key] = ruleDefinations[i]
                        i++
                    }

                    ruleDefination.mapActionType = mapRuleDefination
                }
                // Both branches save the definition object, so it is stored even when it holds no
                // actions.
                if(ruleDefination.mapActionType!=null && ruleDefination.mapActionType.size >0 ){
                    Dependencies.saveActionType(this@LauncherActivity, ruleDefination)
                }else{
                    Dependencies.saveActionType(this@LauncherActivity, ruleDefination)
                }
            }

            override fun failure(error: APIError<*>) {
                // Every failure defaults to FAILED; the status code returned by the server then
                // picks a specific branch.
                loginStatus = Constants.LoginStatus.FAILED
                val statusCode = StatusCode.get(error.statusCode)
                if(statusCode!=null) {
                    when (statusCode) {
                        StatusCode.NETWORK_ERROR -> {
                            // A network error sets NO_INTERNET. If caching is enabled and login
                            // data is stored, that data is parsed and handling ends. Otherwise the
                            // retry dialog (suppressed on the splash), the status and the refresh
                            // UI with the no-internet image are shown.
                            loginStatus = Constants.LoginStatus.NO_INTERNET
                            if (appManager.isCachingEnable(this@LauncherActivity)) {
                                val loginData = Dependencies.getLoginData(this@LauncherActivity)
                                if (null != loginData) {
                                    val loginDataParser = LoginDataParser(this@LauncherActivity)
                                    loginDataParser.parseLoginData(loginData)
                                    return
                                } else {
                                    showRetryDialog()
                                    displayStatus()
                                    onLoginFailed(error.statusCode)
                                }
                            } else {
                                showRetryDialog()
                                displayStatus()
                                onLoginFailed(error.statusCode)
                            }
                            return
                        }

                        StatusCode.BILLING_PLAN_EXPIRED -> {
                            // An expired plan with stored login data hides the retry UI and offers
                            // Retry or Logout. Without stored data it falls through to the generic
                            // failure handling.
                            if (Dependencies.getLoginData(this@LauncherActivity) != null) {
                                btnRefresh.visibility = View.GONE
                                imgNoInternet.visibility = View.GONE
                                OptionsDialog.Builder(this@LauncherActivity).message(error.message)
                                        .positiveButton(Restring.getString(this@LauncherActivity, R.string.retry_text))
                                        .negativeButton(Restring.getString(this@LauncherActivity, R.string.logout))
                                        .listener(object : OptionsDialog.Listener {
                                            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                                                performLoginAction()
                                            }

                                            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                                                performLogoutAction(this@LauncherActivity)
                                            }
                                        })
                                        .build().show()
                                return
                            }else{
                                snackbar?.run {
                                    if(isShown) dismiss()
                                }
                            }
                        }
                        else -> {}
                    }
                }
                // Generic failure: the status snackbar is dismissed and the screen-specific
                // failure UI is applied.
                snackbar?.run {
                    if(isShown) dismiss()
                }
               onLoginFailed(error.statusCode)
            }
        }
    }

    fun performLogoutAction(activity: Activity) {
        // Sends a logout with the stored token; only success invalidates the session, and a failed
        // call is ignored.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity)).build()
        RestClient.getApiInterface(activity).fleetLogout(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this@LauncherActivity, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        appManager.invalidateSession(activity, false)
                    }

                    override fun failure(error: APIError<*>) =Unit
                })
    }

    /**
     * Shows a dialog with a retry option on login request failure expect for first time where
     * a retry dialog is unnecessary.
     */
    fun showRetryDialog() {
        // Not shown on the splash screen; Retry repeats the current login mode and Cancel does
        // nothing.
        if (currentScreen == LaunchScreen.SPLASH) return
        OptionsDialog.Builder(this).message(R.string.error_login_request_unsuccessful_text)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performLoginAction()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    }
                }).build().show()
    }
    private fun onLoginFailed() {
        // Used when permission checks fail; passes 0 as the status code to the shared handler.
        onLoginFailed(0)
    }

    override fun onLoginFailed(statusCode: Int, message: String?) {
        // Listener entry point: marks the status as FAILED, shows the given message, then applies
        // the shared failure UI.
        loginStatus = Constants.LoginStatus.FAILED
        Utils.snackBar(this, message)
        onLoginFailed(statusCode)
    }
    fun onLoginFailed(statusCode : Int) {
        Log.e(TAG, "onLoginFailed")
        // In credential mode the login fragment's controls are handed back through
        // manageVisibilityAccess(false).
        if (loginMode == Constants.LoginMode.CREDENTIALS) {
            LoginFragment.getInstance()?.manageVisibilityAccess(false)
        } else {
            // Outside credential mode, an invalid access token hides the retry UI and moves to
            // sign-in unless it is already showing. Any other code shows the refresh button, plus
            // the no-internet image only when the status is NO_INTERNET.
            if(StatusCode.get(statusCode)== StatusCode.INVALID_ACCESS_TOKEN){
                btnRefresh.visibility = View.GONE
                imgNoInternet.visibility = View.GONE
                if(currentScreen != LaunchScreen.LOGIN)
                    showSignInScreen(SplashFragment.getInstance(), true)
            }else {
                btnRefresh.visibility = View.VISIBLE
                if (loginStatus == Constants.LoginStatus.NO_INTERNET) imgNoInternet.visibility = View.VISIBLE
            }
        }
    }

    /**
     * This function will perform the fleet login request
     * with the credentials [email] and [password].
     * @param email username or emailId filled in Email/Username field.
     * @param password password filled in Password field.
     */
    fun loginViaEmailPassword(email: String?, password: String?) {
        // Resets the rationale guard so the location dialog can show again for this attempt and
        // stores the credentials for retries. Status is evaluated with the internet check,
        // permission failures go through onLoginFailed, and the request is sent only on SUCCESS.
        Log.e(TAG, "fleetLoginViaEmailPassword")
        isLocationDialogVisible = false
        loginMode = Constants.LoginMode.CREDENTIALS
        this.email = email
        this.password =  password
        loginStatus = evaluateLoginStatus(true)
        // The non-null assertion holds because evaluateLoginStatus always returns a value.
        Log.i("loginStatus","==" +loginStatus!!.getMessage(this))
        displayStatus()
        if (!checkLocationPermissions()) {
            onLoginFailed()
            return
        }
        if(!checkIMEIPermissions()){
            onLoginFailed()
            return
        }
        if (loginStatus != Constants.LoginStatus.SUCCESS) return
        fleetLoginViaEmailPassword(email, password)
    }

    /**
     * This function will show loader and perform login request if all
     * prerequisites are met.
     */
    private fun fleetLoginViaEmailPassword(email: String?, password: String?) {
        // Returns without a request while one is in progress or when the version code is 0.
        // Otherwise the fragment's access state is set, and the same parameter set as the token
        // login is sent, with email and password in place of access_token.
        if (loginStatus == Constants.LoginStatus.IN_PROGRESS) return
        if (isVersionInvalid()) return
        LoginFragment.getInstance()?.manageVisibilityAccess(true)
        Dependencies.getAdvertisingIDWithParam(this, CommonParams.Builder()
                .add("email", email)
                .add("password", password)
                .add("device_type", Dependencies.getDeviceType(this).toString())
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.getLastLatLng(this).latitude)
                .add("longitude", LocationUtils.getLastLatLng(this).longitude)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2")
                .add("apk_validation",1), object : AdvertisingIDListener {
            override fun onSuccess(builder: CommonParams.Builder?) {
                RestClient.getApiInterface(this@LauncherActivity).fleetLogin(builder?.build()?.map)
                        .enqueue(getResponseResolver(false))
            }
        })
    }

    /**
     * This function will evaluate current [loginStatus].
     * If this function failed to provide success then [loginStatus] should be displayed to user
     * to recover the failure.
     * @param isInternetRequired should internet connectivity be checked for this operation.
     * @return current login status
     */
    private fun evaluateLoginStatus(isInternetRequired: Boolean): Constants.LoginStatus {
        Log.e(TAG, "evaluateLoginStatus")
        // A request in flight short-circuits every check, so no dialogs open and nothing else is
        // evaluated.
        if (loginStatus == Constants.LoginStatus.IN_PROGRESS) return Constants.LoginStatus.IN_PROGRESS
        if (isInternetRequired) {
            // Checks run in a fixed order and the first failing one decides the status, with a
            // recovery step for each. Offline opens a retry dialog, missing Play services shows
            // their error, a missing device token re-registers the callback after 500 ms, and
            // disabled GPS opens the accuracy dialog.
            if (!NetworkUtils.isDeviceOnline(this)) {
                OptionsDialog.Builder(this)
                        .message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                        .positiveButton(R.string.retry_text)
                        .negativeButton(R.string.cancel_text)
                        .listener(object : OptionsDialog.Listener {
                            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                                performLoginAction()
                            }

                            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                                onLoginFailed()
                            }
                        }).build().show()
                return Constants.LoginStatus.NO_INTERNET
            }
        }
        if (!checkPlayServices()) return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE
        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            Handler().postDelayed({ MyFirebaseInstanceId.setCallback(this@LauncherActivity, this@LauncherActivity) }, 500)
            return Constants.LoginStatus.NO_DEVICE_TOKEN
        }
        if (!LocationUtils.isGPSEnabled(this)) {
            LocationAccess.showImproveAccuracyDialog(this)
            return Constants.LoginStatus.GPS_DISABLED
        }
        // Both coordinates must be non-zero: LATITUDE 12.5 with LONGITUDE 0.0 still gives
        // WAITING_FOR_LOCATIONS, which onLocationChanged resolves.
        return if (LocationUtils.LATITUDE != 0.0 && LocationUtils.LONGITUDE != 0.0) Constants.LoginStatus.SUCCESS else Constants.LoginStatus.WAITING_FOR_LOCATIONS
    }

    /**
     * This function will show SignInScreen.
     * Prepare [LoginFragment] to be added and visible if not visible already.
     * Hide and remove [currentFragment] depending upon its type as [SplashFragment] is hide-able
     * and [ForgotPasswordFragment] is removable.
     * @param currentFragment top most visible fragment that now needs to be hidden/disabled.
     * @param isForward is showing of screen required to be animated as per transition matrix.
     */
    fun showSignInScreen(currentFragment: Fragment?, isForward: Boolean) {
        Log.e(TAG, "showSignInScreen(" + isSignInScreenAdded + ")")
        val transaction = manager!!.beginTransaction()
        // A forward move adds LoginFragment once with the enter animation; a backward move uses
        // the reverse pair. The splash is hidden, while a forgot password fragment is removed and
        // its flag cleared so it is added again next time.
        if (isForward) {
            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out)
            if (!isSignInScreenAdded) {
                isSignInScreenAdded = true
                transaction.add(FRAGMENT_CONTAINER, LoginFragment.getInstance()!!)
            }
        } else transaction.setCustomAnimations(R.anim.left_in, R.anim.right_out)
        if (null != currentFragment) {
            if (currentFragment is SplashFragment) {
                try {
                    transaction.hide(currentFragment)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (currentFragment is ForgotPasswordFragment) {
                isForgotPasswordScreenAdded = false
                transaction.remove(currentFragment)
            }
        } else if (isSignInScreenAdded) transaction.hide(LoginFragment.getInstance()!!)
        transaction.show(LoginFragment.getInstance()!!)
        // Committing with state loss allowed avoids an exception when called after state is saved,
        // such as from the delayed splash handler.
        transaction.commitAllowingStateLoss()
        currentScreen = LaunchScreen.LOGIN
        // Hiding llBack switches performBackAction back to double-tap exit.
        llBack.visibility = View.GONE
    }

    private fun showSplashScreen() {
        Log.e(TAG, "showSplashScreen")
        val transaction = manager!!.beginTransaction()
        // The splash fragment is added on the first call only and shown without animation.
        if (!isSplashScreenAdded) {
            isSplashScreenAdded = true
            transaction.add(FRAGMENT_CONTAINER, SplashFragment.getInstance()!!)
        }
        transaction.show(SplashFragment.getInstance()!!)
        transaction.commitAllowingStateLoss()
        currentScreen = LaunchScreen.SPLASH
    }

    fun showForgotPasswordScreen(forgotPasswordFragment: ForgotPasswordFragment?) {
        Log.e(TAG, "showForgotPasswordScreen")
        val transaction = manager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out)
        // Hides both login and splash through non-null assertions, so both fragment classes must
        // already hold an instance here.
        transaction.hide(LoginFragment.getInstance()!!)
        transaction.hide(SplashFragment.getInstance()!!)
        // The given fragment is added once; showSignInScreen clears the flag when it removes it.
        if (!isForgotPasswordScreenAdded) {
            isForgotPasswordScreenAdded = true
            transaction.add(FRAGMENT_CONTAINER, forgotPasswordFragment!!)
        }
        transaction.show(forgotPasswordFragment!!)
        transaction.commitAllowingStateLoss()
        currentScreen = LaunchScreen.FORGOT_PASSWORD
        // Showing llBack makes back presses return to the login screen.
        llBack.visibility = View.VISIBLE
        if (null != snackbar && snackbar!!.isShown) snackbar!!.dismiss()
    }

    override fun onLocationChanged(location: Location?, priority: Int) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this, location))
        // Null fixes and fixes at exactly 0,0 are ignored and keep the fetcher running.
        if (location == null) return else if (location.latitude == 0.0 && location.longitude == 0.0) return
        LocationUtils.saveLocation(this, location)
        LocationUtils.saveGoodLocation(this, location)
        // Only a status waiting for a location triggers action: a mock location opens a prompt to
        // developer settings, and a real one retries the login.
        if (loginStatus == Constants.LoginStatus.WAITING_FOR_LOCATIONS) {
            if (LocationUtils.isMockLocation(this, location)) {
                var message = ""
                message += Restring.getString(this, R.string.fake_locations_text) + " "
                message += Restring.getString(this, R.string.app_name) + ". "
                message += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Restring.getString(this, R.string.mock_locations_setting_path) else Restring.getString(this, R.string.mock_locations_setting_path_below_m)
                askUserToDisableSettings(this, message)
            } else performLoginAction()
        }
        // The fetcher is destroyed after the first usable fix, so later updates arrive only after
        // onResume starts it again.
        if (null != locationFetcher) locationFetcher!!.destroy()
    }

    private fun askUserToDisableSettings(activity: Activity, message: String) {
        com.obvalin.dialog.AlertDialog.Builder(activity).message(message).button(Restring.getString(this, R.string.go_to_settings_text))
                .listener(object : com.obvalin.dialog.AlertDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        // The dialog button opens the system developer options screen.
                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    }
                }).build().show()
    }

    fun performLoginAction() {
        Log.e(TAG, "performLoginAction")
        // Dispatches on the current mode; NONE or null does nothing, which is why restores before
        // any login stay idle.
        when (loginMode) {
            Constants.LoginMode.ACCESS_TOKEN -> loginViaAccessToken(accessToken)
            Constants.LoginMode.CREDENTIALS -> loginViaEmailPassword(email, password)
            else -> {}
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult: " + resultCode)
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Result code 502: on OK, location updates restart and the login is retried. Otherwise
            // the splash re-shows the accuracy dialog, and any other screen gets the failure UI.
            // Code 503 always retries.
            502 -> if (resultCode == RESULT_OK) {
                startLocationFetcher()
                performLoginAction()
            } else if (currentScreen == LaunchScreen.SPLASH) LocationAccess.showImproveAccuracyDialog(this) else onLoginFailed()
            503 -> performLoginAction()
            else -> {}
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }

    override fun onTokenReceived(token: String) {
        Log.e(TAG, "onDeviceTokenReceived")
        // The token is stored first, and the login is retried only if the last evaluation stopped
        // for lack of a device token.
        Dependencies.saveDeviceToken(this, token)
        Log.i("loginStatus", "===" + loginStatus)
        if (loginStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) {
            // The retry runs on the main thread because the login path touches views and
            // fragments.
            runOnUiThread(object : Runnable {
                override fun run() = performLoginAction()
            })
        }
    }

    override fun onFailure() {
        // After a token failure the callback is registered again unless the activity is finishing.
        if(isFinishing) return
        runOnUiThread(object : Runnable {
            override fun run() {
                MyFirebaseInstanceId.setCallback(this@LauncherActivity,this@LauncherActivity)
            }
        })
    }

    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        // Any result other than SUCCESS returns false: a resolvable error shows the Play services
        // dialog with request code 16061, and anything else shows a not-supported snackbar.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) googleAPI.getErrorDialog(this, result, 16061).show() else Utils.snackBar(this, Restring.getString(this, R.string.error_device_not_supported), 0)
            return false
        }
        return true
    }

    fun setTranslation(isLoginViaAccessToken:Boolean, languageCode:String,result:LoginData){
         val currentTime = System.currentTimeMillis()
        // A token login within 86400000 ms (24 hours) of the last language update skips the fetch:
        // 3 hours is 10800000 ms, which is at most the limit, so it parses directly. A credential
        // login always fetches.
        if (currentTime - Dependencies.getLastLanguageUpdateTime(this) <= 86400000
                && isLoginViaAccessToken) {
            val loginDataParser = LoginDataParser(this)
            loginDataParser.parseLoginData(result)

        } else {
            val params = CommonParams.Builder()
                    .add("app_type", 0)
                    .add("offering", 1)
                    .add("lang", languageCode)
                    .build()
            RestClient.getApiInterface(this).getTranslations(params.map)
                    .enqueue(object : ResponseResolver<CommonResponse?>(this, false, false) {
                        // Only a successful fetch stores the strings and updates the timestamp; a
                        // failed fetch still parses the login data, so the login goes ahead either
                        // way.
                        override fun success(commonResponse: CommonResponse) {
                            AppManager.getInstance().setLanguageStrings(this@LauncherActivity,
                                    commonResponse.toResponseModel(Translation::class.java) as Translation,
                                    languageCode)
                            val loginDataParser = LoginDataParser(this@LauncherActivity)
                            loginDataParser.parseLoginData(result)
                            Dependencies.setLastLanguageUpdateTime(this@LauncherActivity, System.currentTimeMillis())
                        }

                        override fun failure(error: APIError<*>) {
                            val loginDataParser = LoginDataParser(this@LauncherActivity)
                            loginDataParser.parseLoginData(result)
                        }
                    })
        }
    }

    private fun isVersionInvalid(): Boolean {
        // A version code of 0 counts as invalid, and both login paths stop there without showing
        // any failure UI.
        return Dependencies.getAppVersionCode(this) == 0L
    }

    /**
     * Container id and the keys used by onSaveInstanceState and onRestoreInstanceState; each key
     * must match in both methods.
     */
    companion object {
        /** Letterbox which exist invisible but acts as a container.  */
        private val FRAGMENT_CONTAINER = R.id.flContainer

        /** Current visible screen.  */
        private const val CURRENT_SCREEN = "current_screen"

        /** Login Mode i.e. either via access_token or email_password.  */
        private const val LOGIN_MODE = "login_mode"

        /** Current Login Status i.e. resolved, failed or pending value.  */
        private const val LOGIN_STATUS = "login_status"

        /** Is there any last action left that needed to be performed ?  */
        private const val IS_ACTION_RESOLVED = "is_action_resolved"

        /**
         * These keys store the fragment "added" flags, so restored transactions do not add the
         * same fragment twice.
         */
        private const val IS_SPLASH_SCREEN_ADDED = "is_splash_screen_added"
        private const val IS_SIGN_IN_SCREEN_ADDED = "is_sign_in_screen_added"
        private const val IS_FORGOT_PASSWORD_SCREEN_ADDED = "is_forgot_password_screen_added"
    }
}
