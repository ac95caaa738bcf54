/*
 * Turns a login response into saved credentials and settings, then picks the screen the signed-in
 * user sees next. parseLoginData checks the first FleetInfo, saves it, applies its flags to
 * AppManager, and then either shows an update popup or calls enBundleAndPassData directly.
 * enBundleAndPassData routes by terms consent and registration_status. Accepting the terms dialog
 * sends a consent request whose success calls it again. For registered users it may look up
 * today's tasks, and the response picks the taxi screen or the home/Stripe screen. Errors reach
 * the host activity only when it implements OnLoginFailedListener.
 */
package com.obvalin.appdata

import android.app.Activity
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.BackgroundCheckActivity
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.StripeActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TermsConditionDialog
import com.obvalin.listener.OnLoginFailedListener
import com.obvalin.model.FleetInfo
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.LoginData
import com.obvalin.model.Popup
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import retrofit2.Call

/**
 * The activity hosts every dialog, starts every screen transition and is checked at runtime as the
 * failure listener.
 */
class LoginDataParser(val activity: Activity) {
    private val TAG:String = javaClass.simpleName

    /**
     * The logged-in flag is set before any check, so it stays set even when validation then
     * reports error 801, 803 or 802.
     */
    fun parseLoginData(loginData: LoginData) {
        val appManger = AppManager.getInstance()
        appManger.setLoggedIn(activity, true)
        try {
            // Only the first element is read. An empty list throws here and ends in the catch as
            // error 802, not 801.
            var fleetInfo:FleetInfo?=loginData.fleetInfo[0]
            var popup:Popup?=loginData.popup
            // A popup without a title counts as no popup, so login goes straight to navigation.
            if(popup?.title==null){
                popup=null
            }
            if (fleetInfo == null) {
                throwLoginError(801, "FleetInfo = null.")
                return
            }
            if (fleetInfo.access_token == null) {
                throwLoginError(803, "Access token not found in FleetInfo")
                return
            }
            //Save the fleetInfo / credentials
            Dependencies.saveFleetId(activity, fleetInfo.fleet_id)
            // The saved token is read back through Dependencies.getAccessToken by
            // updateFleetConsent and getTaskDetails, so it must be stored before either request
            // runs.
            Dependencies.saveAccessToken(activity, fleetInfo.access_token)
            AppManager.getInstance().setFleetInfo(fleetInfo)
            Dependencies.saveFleetInfo(activity, fleetInfo)
            Dependencies.saveUserProfileImage(null)

            appManger.setLocationMode(activity, fleetInfo.locationModeType)
            // Integer status fields become booleans by comparing with 1, so any other value, for
            // example 0 or 2, turns the feature off.
            appManger.setRouting(activity, fleetInfo.routingStatus == 1)
            appManger.setInvoicingModule(activity, fleetInfo.invoicingModuleStatus == 1)
            appManger.setCaching(activity, fleetInfo.app_caching == 1)
            appManger.setUdpMode(activity, fleetInfo.isUdpEnable)
            // With a popup present, navigation waits for the dialog's callbacks instead of running
            // here.
            if (popup != null) {
                analyseUpdate(popup, fleetInfo)
            } else {
                enBundleAndPassData(fleetInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val errorMsg = Restring.getString(activity, R.string.failed_to_extract_login_data)
            throwLoginError(802, errorMsg!!)
        }
        Log.e(TAG,"LOGIN PHASE COMPLETED SUCCESSFULLY")
    }

    /**
     * When is_force is "1" the dialog has one button, which only opens appUrl and never continues
     * to navigation. Any other value, including null, shows two options, and cancel continues to
     * enBundleAndPassData.
     */
    private fun analyseUpdate(popup: Popup?, fleetInfo: FleetInfo) {
        val title = popup?.title
        val text = popup?.text
        val appUrl = popup?.app_url
        if (popup?.is_force == "1") {
            AlertDialog.Builder(activity)
                .purpose(604)
                .title(title)
                .message(text)
                .button(R.string.update_text)
                .listener(object :
                    com.obvalin.dialog.AlertDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        Utils.redirectUserToUrl(activity, appUrl)
                    }
                })
        .build()
        .show()
        } else {
            OptionsDialog.Builder(activity)
                .purpose(603)
                .title(title)
                .message(text)
                .positiveButton(R.string.update_text)
                .negativeButton(R.string.cancel_text)
                .listener(object :
                    com.obvalin.dialog.OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        Utils.redirectUserToUrl(activity, appUrl)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        enBundleAndPassData(fleetInfo)
                    }
                })
        .build()
        .show()
        }
    }

    /**
     * Does nothing when the activity does not implement OnLoginFailedListener, so the error code
     * and message are dropped.
     */
    private fun throwLoginError(error: Int, message: String?) {
        if (activity is OnLoginFailedListener) {
            activity.onLoginFailed(error, message)
        }
    }

    // Navigation depends on the registration status.
    fun enBundleAndPassData(fleetInfo: FleetInfo) {
        // The Crashlytics user id is set only when Config reports a release build.
        if (Config.isRelease()) { sendDataToFirebase(fleetInfo) }
        // The terms dialog appears only when both checks are true. Accepting it leads, after a
        // successful consent request, back into this method with termsAndCondition set to 1.
        if (fleetInfo.showTermsAndConditions() && fleetInfo.isTNCEnabled) {
            showTermsAndCondition(fleetInfo)
        } else {
            /**
             * 1 :- Registered
             * 2 :- OTP verification
             */
            when (fleetInfo.registration_status) {
                // A registration_status of 2 sends the FleetInfo to OTPActivity under the
                // FleetInfo class name key.
                2 -> {
                    val mBundle = Bundle()
                    mBundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    Transition.transit(activity, OTPActivity::class.java, mBundle)
                }
                1 -> {
                    // The background check is required only when checks are enabled, authorization
                    // is pending and the sign-up template data is non-null and non-empty. All four
                    // must hold.
                    if (fleetInfo.isCheckrEnable && fleetInfo.isCheckerAuthorizationPending && fleetInfo.signup_template_data != null
                        && fleetInfo.signup_template_data.isNotEmpty()) {
                        Transition.transit(activity, BackgroundCheckActivity::class.java)
                        return
                    } else {
                        // handle task flow and pass data to homeview
                        val status = Utils.toInt(fleetInfo.is_available) == 1
                        // The availability is saved and then read back from AppManager in the taxi
                        // check below, not taken from the local status value.
                        AppManager.getInstance().setFleetStatus(activity, status)
                        // getTaxiTask is only used as a test here, for any STARTED or ARRIVED
                        // task. The bundle carries fleetInfo.taxiTask, not the task it found.
                        if (fleetInfo.isTaxiTask == true && getTaxiTask(fleetInfo) != null
                            && AppManager.getInstance().getFleetStatus(activity)) {
                            val bundle = Bundle()
                            bundle.putBoolean("is_from_notification", true)
                            bundle.putParcelable(Task::class.java.name, fleetInfo.taxiTask)
                            Transition.transit(activity, TaxiActivity::class.java, bundle)
                            return
                        }
                        // A non-empty task list without a qualifying active taxi task starts a
                        // request for today's tasks, and navigation happens in that request's
                        // callback.
                        if (fleetInfo.taxiTaskList != null && fleetInfo.taxiTaskList.isNotEmpty()) {
                            getTaskDetails(fleetInfo)
                            return
                        }
                        val bundle = Bundle()
                        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                        // The keys button_type 0 and is_first_time_home_open true are set the same
                        // way in every home or Stripe bundle in this class.
                        bundle.putInt("button_type", 0)
                        bundle.putBoolean("is_first_time_home_open", true)
                        // StripeActivity opens only when Stripe Connect is on, bank info is
                        // required and the user has not skipped it. Otherwise HomeActivity opens.
                        if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired &&
                            !Dependencies.isStripeConnectSkipped(activity)) {
                            Transition.transit(activity, StripeActivity::class.java, bundle)
                        } else {
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                        }
                    }
                }
                else -> {
                    // send user to verification page
                    if (fleetInfo.registration_status == 7 || fleetInfo.registration_status == 4) {
                        if (fleetInfo.isCheckrEnable && fleetInfo.isCheckerAuthorizationPending && fleetInfo.signup_template_data != null
                            && fleetInfo.signup_template_data.isNotEmpty()) {
                            Transition.transit(activity, BackgroundCheckActivity::class.java)
                            return
                        }
                    }
                    run {
                        val mBundle = Bundle()
                        mBundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                        Transition.transit(activity, VerificationActivity::class.java, mBundle)
                    }
                }
            }
        }
    }

    /**
     * Scans in list order and returns the first STARTED or ARRIVED task. It returns null for an
     * empty list or when no task matches.
     */
    private fun getTaxiTask(fleetInfo:FleetInfo): Task? {
        var task: Task? = null
        for (taskTemp in fleetInfo.taxiTaskList) {
            val taskStatus: Constants.TaskStatus = taskTemp.taskStatus
            if (taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED) {
                task = taskTemp
                break
            }
        }
        return task
    }

    /**
     * The dialog has a single agree button, and the consent request is sent only when that
     * button's callback fires.
     */
    private fun showTermsAndCondition(fleetInfo:FleetInfo) {
        TermsConditionDialog.Builder(activity)
            .button(R.string.agree_text)
            .termUrl(fleetInfo.getTNCUrl())
            .listener(object : TermsConditionDialog.Listener {
                override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                    updateFleetConsent(fleetInfo)
                }
            })
            .build()
            .show()
    }

    /**
     * On success, the local FleetInfo is marked as consented and saved before routing runs again.
     * On failure nothing happens, so the current screen stays open with no navigation.
     */
    private fun updateFleetConsent(fleetInfo: FleetInfo) {
        val params: CommonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(activity))
            .add("terms_and_conditions", 1)
            .build()
        val apiInterface = RestClient.getApiInterface(activity)
        val call = apiInterface.updateFleetConsent(params.getMap())
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                fleetInfo.termsAndCondition = 1
                Dependencies.saveFleetInfo(activity, fleetInfo)
                enBundleAndPassData(fleetInfo)
            }

            override fun failure(error: APIError<*>?) {}
        })
    }

    /**
     * Any exception from Crashlytics is swallowed, so login navigation continues regardless.
     */
    private fun sendDataToFirebase(fleetInfo:FleetInfo) {
        try {
            val ref = FirebaseCrashlytics.getInstance()
            ref.setUserId(Utils.assign(fleetInfo.fleet_id))
        } catch (exp: Exception) {

        }
    }

    /**
     * Asks the server for today's tasks and opens either the taxi screen or the home/Stripe
     * screen. Both the failure callback and parse errors fall back to home/Stripe.
     */
    private fun getTaskDetails(fleetInfo: FleetInfo) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(activity))
            .add("user_id", fleetInfo.user_id)
            .add("fleet_id", Utils.toInt(fleetInfo.fleet_id))
        // Keeps only the text before the first space. A date-and-time string loses its time part,
        // and a string with no space is kept whole.
        val date =
            DateUtils.getInstance().getTodaysDate().split(" ".toRegex())
                .toTypedArray()[0]
        params.add("date", date)
        params.add("version", "v2")
        val call: Call<CommonResponse> =
            RestClient.getApiInterface(activity).viewTaskForDate(params.build().map)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                ProgressDialog.dismiss()
                try {
                    val responseObject: FullDayTaskData
                    responseObject = commonResponse.toResponseModel(FullDayTaskData::class.java)
                    // routed_tasks and data both hold lists of task lists. They are merged and
                    // then flattened, so routed [[a, b]] and data [[c]] give allTaskList [a, b,
                    // c].
                    val routedTaskList: MutableList<List<Task>> = ArrayList()
                    val allTaskList = ArrayList<Task>()

                    if (responseObject.routed_tasks != null && responseObject.routed_tasks.isNotEmpty()) {
                        routedTaskList.addAll(responseObject.routed_tasks)
                    }
                    if (responseObject.data != null && responseObject.data.isNotEmpty()) {
                        routedTaskList.addAll(responseObject.data)
                    }
                    for (tasks in routedTaskList) {
                        allTaskList.addAll(tasks)
                    }
                    // The taxi screen opens only when today has exactly one task and it is an
                    // in-progress taxi task. Two tasks, even two taxi tasks, go to home or Stripe.
                    if (allTaskList.size == 1 && allTaskList[0].isTaxiTask && allTaskList[0].isInProgress) {
                        val bundle = Bundle()
                        bundle.putBoolean("is_from_notification", true)
                        bundle.putParcelable(Task::class.java.name, allTaskList[0])
                        Transition.transit(activity, TaxiActivity::class.java, bundle)
                    } else {
                        val bundle = Bundle()
                        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                        bundle.putInt("button_type", 0)
                        bundle.putBoolean("is_first_time_home_open", true)

                        if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired &&
                            !Dependencies.isStripeConnectSkipped(activity)) {
                            Transition.transit(activity, StripeActivity::class.java, bundle)
                        } else {
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                        }
                    }
                } catch (exp: Exception) {
                    val bundle = Bundle()
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    bundle.putInt("button_type", 0)
                    bundle.putBoolean("is_first_time_home_open", true)

                    if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired &&
                        !Dependencies.isStripeConnectSkipped(activity)) {
                        Transition.transit(activity, StripeActivity::class.java, bundle)
                    } else {
                        Transition.transit(activity, HomeActivity::class.java, bundle)
                    }
                }
            }

            // A failed request still navigates, using the same home-or-Stripe rule, so the user is
            // not left on the login screen by this call.
            override fun failure(error: APIError<*>?) {
                val bundle = Bundle()
                bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                bundle.putInt("button_type", 0)
                bundle.putBoolean("is_first_time_home_open", true)

                if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired &&
                    !Dependencies.isStripeConnectSkipped(activity)) {
                    Transition.transit(activity, StripeActivity::class.java, bundle)
                } else {
                    Transition.transit(activity, HomeActivity::class.java, bundle)
                }
            }
        })
    }
}
