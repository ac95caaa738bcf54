/*
 * Shows the verification screen for the logged-in fleet, or the signup-template form when the
 * screen is opened in profile mode. onCreate reads the intent flags and FleetInfo, binds the views
 * and fills the RecyclerView. render then hides every status layout and shows the one that matches
 * registration_status. Custom-field views are built by showCustomFields from the template list
 * held in AppManager's FleetInfo. Camera, gallery, document and barcode results come back later
 * through onActivityResult and onRequestPermissionsResult, and reach the right field view through
 * signupTemplatePosition. The server calls for submit, acknowledge, refresh login, team lookup and
 * logout all go through RestClient with ResponseResolver callbacks, and most of them update
 * fleetInfo and call render again.
 */
package com.obvalin.activities

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.adapter.VerificationDocumentsAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.customview.SignupTemplateCheckbox
import com.obvalin.customview.SignupTemplateChecklist
import com.obvalin.customview.SignupTemplateDocumentView
import com.obvalin.customview.SignupTemplateDropDown
import com.obvalin.customview.SignupTemplateImageView
import com.obvalin.customview.SignupTemplateTextView
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is its own click listener for the action buttons, and its own item-selected
 * listener for the team spinner that setTeams fills.
 */
class VerificationActivity : BaseActivity(), View.OnClickListener,
    AdapterView.OnItemSelectedListener {

    private lateinit var rvVerificationList: RecyclerView
    private lateinit var llCustomFields: LinearLayout
    /**
     * Field list that showCustomFields renders and submitTemplate serializes. In profile mode it
     * comes from the intent; otherwise it comes from getSignupTemplate.
     */
    private var template_data: ArrayList<CustomField>? = null
    private var fleetInfo: FleetInfo? = null
    /**
     * View ids that onClick compares against to route button presses.
     */
    private val iStartVerification = R.id.btnStartVerification
    private val iUploadDocuments = R.id.btnUploadDocuments
    private val iRestartVerification = R.id.btnRestartVerification
    private val iAcknowledgeVerification = R.id.btnContinue
    private val iRefresh = R.id.btnRefresh
    internal lateinit var progressbar: ProgressBar
    internal var handler: Handler? = null
    private lateinit var llBack: LinearLayout
    private lateinit var tvSignInText: TextView
    private lateinit var tvPendingMessage: TextView
    private lateinit var tvReVerificationReason: TextView
    private lateinit var tvFailReason: TextView
    private lateinit var btnUploadDocuments: Button
    private lateinit var rlEnterVerification: RelativeLayout
    internal lateinit var layoutEnterDetails: View
    private lateinit var layoutStartVerification: View
    internal lateinit var layoutVerificationPending: View
    private lateinit var layoutReVerification: View
    private lateinit var layoutVerificationSuccessful: View
    private lateinit var layoutVerificationFailed: View
    internal lateinit var btnRefresh: Button
    /**
     * Captured once when the activity is constructed, from BaseActivity's appManager.
     * getSignupTemplate and the status updates read and write FleetInfo through it.
     */
    private val appManagerInstance: AppManager = appManager
    private val TAG = VerificationActivity::class.java.name
    /**
     * Set from the extra keyed by ProfileActivity's class name. It switches the screen to the
     * profile form, changes the layout margin and makes back navigation work.
     */
    private var isProfile: Boolean = false
    /**
     * Set by setBarcodeRequestCode. A scan result is only routed to a barcode field when this
     * equals 525.
     */
    private var barcodeRequestCode: Int = 0
    private lateinit var layoutTeams: View
    private lateinit var ivTeams: ImageView
    private lateinit var tvDropDownValue: TextView
    private lateinit var spnCustomFieldValues: Spinner
    private var dropdownList: ArrayList<String>? = null
    private lateinit var rlDropDownParent: RelativeLayout
    /**
     * Response from getTeamandTagsDetails. showCustomFields only builds the team spinner when this
     * holds a non-empty team list and teams are enabled.
     */
    private var teamAndTagPojo: UniversalPojo? = null
    private lateinit var tvLabel: TextView
    /**
     * Index of the team matching the saved selection. It keeps its previous value when no team
     * matches.
     */
    private var lastPosition = 0
    private var templateName: String? = null
    private var isEditable: Boolean = false
    /**
     * Index into getSignupTemplate() of the field whose camera, gallery, document or barcode
     * action is in progress. The getCustomField* lookups and the delete methods use it.
     */
    private var signupTemplatePosition: Int = 0
    private var imageUtils: ImageUtils? = null
    /**
     * Keeps the settings dialog in onRequestPermissionsResult from being stacked when several
     * denied results arrive in a row.
     */
    private var isPermissionDialogShowing: Boolean = false


    /**
     * initId must run before anything below touches a view, because every view field is lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        // Read the flags that select profile mode, editing and the template name. They all keep
        // their defaults when the activity is started without extras.
        intent.apply {
            if (extras != null) {
                extras!!.apply {
                    isProfile = getBoolean(ProfileActivity::class.java.name)
                    isEditable = getBoolean("is_editable")
                    templateName = getString(SignupTemplateData::class.java.name)
                }
            }
        }
        initId()
        try {
            // Saved state comes first so a recreated activity restores the FleetInfo that
            // onSaveInstanceState stored under the same key. If both bundles are null, the !!
            // throws and the catch falls back to AppManager's copy.
            fleetInfo = (savedInstanceState ?: intent.extras)!!.getParcelable(FleetInfo::class.java.name)
            appManagerInstance.fleetInfo = fleetInfo
        } catch (e: Exception) {
            fleetInfo = appManagerInstance.fleetInfo
        }

        // The enter-details layout gets a 67dp top margin in profile mode and 30dp otherwise. The
        // params are applied only after render.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (isProfile) {
            // In profile mode the template passed in the intent replaces fleetInfo's own template
            // list before the form is drawn.
            template_data = intent.extras!!.getParcelableArrayList(UniversalPojo::class.java.name)

            fleetInfo!!.signup_template_data = template_data
            tvSignInText.visibility = View.GONE
            rlEnterVerification.visibility = View.VISIBLE
            // The button text doubles as state. onClick treats the "edit" text as a request to
            // unlock the fields and any other text as a request to validate and submit.
            btnUploadDocuments.visibility = if (isEditable) View.VISIBLE else View.GONE
            btnUploadDocuments.text = Restring.getString(this,
                    if (isEditable) R.string.edit
                    else R.string.continue_text)
            params.setMargins(0, Utils.dpToPx(this, 67f), 0, 0)
            showEnterDocumentsUI()
        } else {
            rlEnterVerification.visibility = View.GONE
            template_data = getSignupTemplate()
            params.setMargins(0, Utils.dpToPx(this, 30f), 0, 0)
        }


        rvVerificationList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvVerificationList.isNestedScrollingEnabled = false

        // The adapter lists only fields that are shown and not read-only. It reads from
        // getSignupTemplate, not from template_data.
        val list = ArrayList<CustomField>()
        for (field in getSignupTemplate()) {
            if (field.isShow && !field.isReadOnly) {
                list.add(field)
            }
        }
        rvVerificationList.adapter = VerificationDocumentsAdapter(this, list)

        // Registers the click handlers again, this time including llBack. rlDropDownParent is
        // registered only in initId.
        Utils.setOnClickListener(this, findViewById(iStartVerification), findViewById(iUploadDocuments), findViewById(iRestartVerification), findViewById(iAcknowledgeVerification), btnRefresh, llBack)
        render()
        layoutEnterDetails.layoutParams = params
        // In profile mode the team is displayed but locked: the spinner parent is disabled and the
        // arrow is swapped for a lock icon.
        if (isProfile) {
            layoutTeams.visibility = if (fleetInfo!!.isTeamEnabled) View.VISIBLE else View.GONE
            tvDropDownValue.text = fleetInfo!!.getSelectedTeam(this)
            rlDropDownParent.isEnabled = false
            ivTeams.setImageResource(R.drawable.ic_icon_lock_field)
        }
        // Runs last so the Restring texts overwrite whatever the layout inflated.
        setStrings()
    }


    /**
     * Replaces the static labels on every status layout with strings resolved through Restring.
     */
    private fun setStrings() {
        findViewById<TextView>(R.id.tvAdditionInfo).text = Restring.getString(this, R.string.additional_info)
        findViewById<TextView>(R.id.tvSignInText).text = Restring.getString(this, R.string.enter_info)
        findViewById<TextView>(R.id.tvReVerification).text = Restring.getString(this, R.string.re_verification_required)
        findViewById<Button>(R.id.btnRestartVerification).text = Restring.getString(this, R.string.restart_verification)
        findViewById<TextView>(R.id.tvNeedForVerification).text = Restring.getString(this, R.string.need_for_verification)
        findViewById<Button>(R.id.btnRestartVerification).text = Restring.getString(this, R.string.restart_verification)
        findViewById<Button>(R.id.btnStartVerification).text = Restring.getString(this, R.string.continue_text)
        findViewById<TextView>(R.id.tvLogoutStartVerification).text = Restring.getString(this, R.string.logout)
        findViewById<TextView>(R.id.tvLogoutLabel).text = Restring.getString(this, R.string.logout)
        findViewById<TextView>(R.id.tvEnterAdditionInfo).text = Restring.getString(this, R.string.enter_info)
        findViewById<TextView>(R.id.tvSuccessfull).text = Restring.getString(this, R.string.sucessfull_verification)
        findViewById<TextView>(R.id.tvSuccessfulAccount).text = Restring.getString(this, R.string.tap_continue_new)
        findViewById<TextView>(R.id.btnContinue).text = Restring.getString(this, R.string.continue_text)
        findViewById<TextView>(R.id.tvLogoutSuccessful).text = Restring.getString(this, R.string.logout)
        findViewById<TextView>(R.id.tvVerificationFailed).text = Restring.getString(this, R.string.verification_failed)
        findViewById<TextView>(R.id.tvFailReason).text = Restring.getString(this, R.string.verification_failed_message)
        findViewById<TextView>(R.id.tvAccountReview).text = Restring.getString(this, R.string.pending_verification)
        findViewById<TextView>(R.id.tvAccountReview).text = Restring.getString(this, R.string.pending_verification)
        findViewById<TextView>(R.id.tvPendingLogout).text = Restring.getString(this, R.string.logout)
        findViewById<Button>(R.id.btnLogutSuccess).text = Restring.getString(this, R.string.logout)
        btnRefresh.text = Restring.getString(this, R.string.refresh)
    }

    /**
     * Binds every view field and registers click handling, including the team dropdown parent that
     * forwards clicks to the spinner.
     */
    private fun initId() {
        rvVerificationList = findViewById<RecyclerView>(R.id.rvVerificationList)
        llCustomFields = findViewById<LinearLayout>(R.id.llCustomFields)
        layoutEnterDetails = findViewById<View>(R.id.layoutEnterVerificationDetails)
        layoutStartVerification = findViewById<View>(R.id.layoutStartVerification)
        layoutVerificationPending = findViewById<View>(R.id.layoutVerificationPending)
        layoutReVerification = findViewById<View>(R.id.layoutReVerification)
        layoutVerificationSuccessful = findViewById<View>(R.id.layoutVerificationSuccessful)
        layoutVerificationFailed = findViewById<View>(R.id.layoutVerificationFailed)
        progressbar = findViewById<ProgressBar>(R.id.progressBar)
        tvPendingMessage = findViewById<TextView>(R.id.tvMessage)
        tvFailReason = findViewById<TextView>(R.id.tvFailReason)
        llBack = findViewById<LinearLayout>(R.id.llBack)
        tvSignInText = findViewById<TextView>(R.id.tvSignInText)
        btnRefresh = findViewById<Button>(iRefresh)
        progressbar = findViewById<ProgressBar>(R.id.progressBar)
        tvPendingMessage = findViewById<TextView>(R.id.tvMessage)
        tvReVerificationReason = findViewById<TextView>(R.id.tvReVerificationReason)
        tvFailReason = findViewById<TextView>(R.id.tvFailReason)
        rlEnterVerification = findViewById<RelativeLayout>(R.id.rlEnterVerification)
        layoutTeams = findViewById<View>(R.id.layoutTeams)
        tvLabel = findViewById<TextView>(R.id.tvLabel)
        tvDropDownValue = findViewById<TextView>(R.id.tvDropDownValue)
        spnCustomFieldValues = findViewById<Spinner>(R.id.spnCustomFieldValues)
        rlDropDownParent = findViewById<RelativeLayout>(R.id.rlDropDownParent)
        ivTeams = findViewById<ImageView>(R.id.vDownArrow)
        btnUploadDocuments = findViewById<Button>(iUploadDocuments)
        Utils.setOnClickListener(this, findViewById(iStartVerification), findViewById(iUploadDocuments), findViewById(iRestartVerification), findViewById(iAcknowledgeVerification), btnRefresh, rlDropDownParent)
    }

    /**
     * Hides all six layouts, then reveals one. For example, status 6 shows the re-verification
     * layout and status 4 slides in the pending layout. A status with no case here, and no pending
     * authorization, leaves all of them hidden.
     */
    private fun render() {
        if (fleetInfo == null)
            fleetInfo = AppManager.getInstance().fleetInfo
        Utils.setVisibility(View.GONE, layoutEnterDetails, layoutStartVerification, layoutVerificationPending, layoutReVerification, layoutVerificationSuccessful, layoutVerificationFailed)
        if (!isProfile) {
            when (fleetInfo!!.registration_status) {
                3 -> layoutStartVerification.visibility = View.VISIBLE
                5 -> layoutVerificationFailed.visibility = View.VISIBLE
                6 -> layoutReVerification.visibility = View.VISIBLE
                else -> {
                    // A pending Checkr authorization takes precedence over the remaining statuses
                    if (fleetInfo!!.isCheckrEnable == true && fleetInfo!!.isCheckerAuthorizationPending && fleetInfo!!.signup_template_data != null && !fleetInfo!!.signup_template_data.isEmpty()) {
                        // When the authorization condition holds, fleetInfo is handed to
                        // LoginDataParser instead of showing a layout here.
                        LoginDataParser(this).enBundleAndPassData(fleetInfo!!)
                    } else {
                        when (fleetInfo!!.registration_status) {
                            1 -> goToHome()
                            4 -> showPendingVerificationUI()
                            7 -> layoutVerificationSuccessful.visibility = View.VISIBLE
                        }
                    }
                }
            }
            // The message texts are filled on every non-profile render, even when their layout
            // stays hidden, so a later status change shows current text.
            tvPendingMessage.text = fleetInfo!!.fleet_signup_info
            tvReVerificationReason.text = fleetInfo!!.admin_action_message
            tvFailReason.text = fleetInfo!!.admin_action_message
        } else
            showTemplateDetails()
    }


    /**
     * Navigates on from an approved status. When there is no FleetInfo it opens HomeActivity with
     * an empty bundle; otherwise it passes FleetInfo along.
     */
    private fun goToHome() {
        val bundle = Bundle()
        val fleetInfo = this.fleetInfo ?: return Transition.transit(this, HomeActivity::class.java, bundle)

        // Availability is stored as a value that Utils.toInt turns into an integer, and only 1
        // counts as available.
        val isFleetAvailable = Utils.toInt(fleetInfo.is_available) == 1
        appManagerInstance.setFleetStatus(this, isFleetAvailable)
        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
        // StripeActivity opens only when bank info is required, Stripe Connect is on and it has
        // not been skipped. Every other combination goes to HomeActivity.
        if (fleetInfo.isBankInfoRequired) {
            if (fleetInfo.isStripeConnect && !Dependencies.isStripeConnectSkipped(this)) {
                bundle.putInt("button_type", 0)
                Transition.transit(this, StripeActivity::class.java, bundle)
            } else Transition.transit(this, HomeActivity::class.java, bundle)
        } else Transition.transit(this, HomeActivity::class.java, bundle)

    }

    /**
     * Rebuilds the form from template_data on every call, which is why llCustomFields is cleared
     * first. Each data_type picks a SignupTemplate* view. "Table" renders nothing, and a null or
     * unknown type is marked not required.
     */
    private fun showCustomFields(isEditable: Boolean) {
        llCustomFields.removeAllViews()
        template_data!!.forEach { field ->
            Log.e(TAG, field.toString())
            if (field.isShow) {
                var fieldView: View? = null
                // Passing isEditable true makes the fields writable in profile mode; false leaves
                // them read-only.
                if (isProfile) field.readableFromProfile = !isEditable
                when (field.data_type) {
                    "Document", "DocumentWithExpiry" -> fieldView = SignupTemplateDocumentView(this).render(field)
                    "Image" -> fieldView = SignupTemplateImageView(this).render(field)
                    "Checklist" -> fieldView = SignupTemplateChecklist(this).render(field)
                    "Dropdown" -> fieldView = SignupTemplateDropDown(this).render(field)
                    "Checkbox" -> fieldView = SignupTemplateCheckbox(this).render(field)
                    "Table" -> { }

                    "Text", "Email", "Barcode", "Number", "Telephone", "URL", "Datetime-Future", "Date-Future", "Datetime-Past"
                        -> fieldView = SignupTemplateTextView(this).render(field)

                    "Date-Today", "Date-Past", "Date-Time", "Date" -> fieldView = SignupTemplateTextView(this).render(field)

                    null -> field.required = "0"
                    else -> field.required = "0"
                }
                if (fieldView != null) {
                    llCustomFields.addView(fieldView)
                }
            }
        }
        // The team spinner is appended only after a successful team lookup that returned at least
        // one team.
        if (fleetInfo!!.isTeamEnabled && teamAndTagPojo != null && teamAndTagPojo!!.teams != null && !teamAndTagPojo!!.teams!!.isEmpty())
            setTeams(teamAndTagPojo!!)
    }

    /**
     * Click entry point that opens the logout confirmation.
     */
    fun logout(v: View) {
        askUserToLogout()
    }

    private fun askUserToLogout() {
        // Stops any queued handler callbacks and puts the refresh button back before the dialog
        // appears.
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            progressbar.visibility = View.GONE
            btnRefresh.visibility = View.VISIBLE
        }
        OptionsDialog.Builder(this)
                .listener(object : OptionsDialog.Listener {

                    // The session is invalidated only when the server accepts the logout. failure
                    // does nothing, so the user stays on this screen.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performLogoutAction(this@VerificationActivity)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        appManagerInstance.logFirebaseEvent("task_list_action_icon_logout_no")
                    }

                })
                .build()
                .show()
    }

    private fun performLogoutAction(activity: Activity) {
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                .build()
        RestClient.getApiInterface(activity).fleetLogout(params.getMap()).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                appManagerInstance.invalidateSession(activity, false)
            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    /**
     * Stores fleetInfo under the same key that onCreate reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    /**
     * Start and restart fetch teams first when the team feature is on, and that request's callback
     * shows the form. Otherwise the form is shown directly. The team check reads AppManager's
     * FleetInfo, not the field.
     */
    override fun onClick(view: View) {
        if (view.id == iRestartVerification || view.id == iStartVerification) {
            val fleetInfo = appManagerInstance.fleetInfo
            if (fleetInfo.isTeamEnabled)
                getTeamandTagsDetails()
            else {
                layoutReVerification.visibility = View.GONE
                showEnterDocumentsUI()
            }
        } else if (view.id == iUploadDocuments) {
            // Upload button cycle in profile mode: "edit" unlocks the fields and relabels the
            // button "save". The next press validates and submits, and a successful submit sets
            // the text back to "edit".
            if (btnUploadDocuments.text.toString() == Restring.getString(this,
                            R.string.edit)) {
                showCustomFields(true)
                btnUploadDocuments.text = Restring.getString(this,R.string.save)
            } else if (checkTaskForCompletion()) {
                submitTemplate()
            }
        } else if (view.id == iAcknowledgeVerification) {
            acknowledgeVerification()
        } else if (view.id == iRefresh) {
            loginViaAccessToken()
        } else if (view.id == R.id.llBack) {
            if (isProfile) goToProfile()
        } else if (view.id == R.id.rlDropDownParent) {
            // The visible dropdown row only forwards the tap so that the hidden spinner opens its
            // list.
            spnCustomFieldValues.performClick()
        }
    }

    private fun goToProfile() {
        Transition.exit(this)
    }

    /**
     * Back presses are ignored outside profile mode. In profile mode Transition.exit runs before
     * the default back handling.
     */
    override fun onBackPressed() {
        if (isProfile) {
            goToProfile()
            super.onBackPressed()
        }
    }

    /**
     * Tells the server the user saw the result. On success it saves the returned login data,
     * reloads fleetInfo from Dependencies and hands the data to LoginDataParser.
     */
    private fun acknowledgeVerification() {
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
                .build()
        RestClient.getApiInterface(this).acknowledgeSignupVerification(params.getMap()).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {

                val loginData = commonResponse.toResponseModel(LoginData::class.java) as LoginData
                Dependencies.saveLoginData(this@VerificationActivity, loginData)
                fleetInfo = Dependencies.getFleetInfo(this@VerificationActivity)
                LoginDataParser(this@VerificationActivity).parseLoginData(loginData)
            }

            override fun failure(error: APIError<*>?) {

            }

        })
    }

    /**
     * Sends one JSON object per template field: label, data and, for DocumentWithExpiry,
     * expiry_date. A field whose object throws while being built is logged and left out of the
     * array.
     */
    private fun submitTemplate() {
        val array =  JSONArray()
        template_data!!.forEach {
            val obj = JSONObject()
            try {
                obj.put("label", it.label)
                obj.put("data",Utils.assign(it.fleet_data, it.data))
                if (it.data_type.equals("DocumentWithExpiry", ignoreCase = true)) {
                    obj.put("expiry_date", it.expiry_date)
                }
                array.put(obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // The team is sent as the empty-string resource when the dropdown still shows the "select"
        // placeholder. The template name comes from the intent when editing, and from fleetInfo
        // otherwise.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fields", array.toString())
                .add("team", if (tvDropDownValue.text.toString() == Restring.getString(this,R.string.select_text)) Restring.getString(this,R.string.empty) else tvDropDownValue.text)

                .add("template_name", if(isEditable) templateName else Utils.assign(fleetInfo!!.signup_template_name))
                .add("is_editable", if(isEditable) 1 else 0).build()
        RestClient.getApiInterface(this).submitSignUpTemplate(params.getMap()).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            // Applies the returned status and the chosen team and template to fleetInfo, and
            // pushes it to AppManager. Profile mode returns to the read-only form; otherwise
            // render picks the layout for the new status.
            override fun success(commonResponse: CommonResponse) {
                val universalPojo = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                fleetInfo!!.registration_status = universalPojo.registrationStatus
                fleetInfo!!.setSelectedTeam(tvDropDownValue.text.toString())
                fleetInfo!!.signup_template_data = template_data
                appManagerInstance.fleetInfo = fleetInfo
                if (isProfile) {
                    btnUploadDocuments.text = Restring.getString(this@VerificationActivity,R.string.edit)
                    showCustomFields(false)
                } else render()
            }

            override fun failure(error: APIError<*>?) {

            }
        })
    }

    /**
     * Slides the pending layout in over 400ms. It is made visible in onAnimationStart, so it stays
     * hidden until the animation begins.
     */
    private fun showPendingVerificationUI() {
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        layoutVerificationPending.visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animator: Animator) {

                    }

                    override fun onAnimationEnd(animator: Animator) {

                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }
                })
                .playOn(layoutVerificationPending)
    }

    /**
     * Always rebuilds the fields read-only. Only outside profile mode does this also animate the
     * details layout in, because in profile mode render does that.
     */
    private fun showEnterDocumentsUI() {
            showCustomFields(false)
        if (!isProfile)
            showTemplateDetails()
    }

    private fun showTemplateDetails() {
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        layoutEnterDetails.visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animator: Animator) {

                    }

                    override fun onAnimationEnd(animator: Animator) {

                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }
                })
                .playOn(layoutEnterDetails)
    }

    /**
     * Overload used when the caller already knows the index of the field in getSignupTemplate().
     */
    fun setCustomFieldPosition(position: Int) {
        signupTemplatePosition = position
    }

    /**
     * Only RESULT_OK results are handled; anything else is dropped without reaching super. 512 and
     * 513 are the camera and gallery codes set in onRequestPermissionsResult, 546 and 547 go to
     * the current document view, and every other code is tried as a zxing scan.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult==$requestCode")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                512 -> {
                    getCustomFieldImageView()?.compressAndSaveImageBitmap()
                }
                513 -> {
                    val cfImageView = getCustomFieldImageView()
                    if (cfImageView != null) {
                        try {
                            // Copies the picked gallery content into the image view's own
                            // ImageUtils file before compressing it. A read failure shows a
                            // snackbar.
                            cfImageView.imageUtils.copyFileFromUri(data!!.data)
                            cfImageView.compressAndSaveImageBitmap()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Utils.snackBar(this, Restring.getString(this,
                                    R.string.could_not_read_from_source_text) + " , " +
                                    Restring.getString(this, R.string.please_try_again_later), 0)
                        }
                    }
                }
                547 -> getCustomFieldDocumentView()?.compressAndSaveImageBitmap()
                546 -> {
                    val docUri = data!!.data
                    val cfDocumentView = getCustomFieldDocumentView()
                    // An expiry-type document view whose picked URI resolves as an image is
                    // treated like a photo. Everything else is checked as a file by path and MIME
                    // type.
                    if (cfDocumentView != null && cfDocumentView.isDocTypeExpiry && Utils.checkImageUriExists(this, docUri) != null) {
                        try {
                            cfDocumentView.imageUtils.copyFileFromUri(data.data)
                            cfDocumentView.compressAndSaveImageBitmap()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    } else {
                        val path: String?
                        path = DocumentUtils.getFilePath(this, docUri)
                        // An unresolved path or unknown MIME type shows the unsupported-document
                        // alert.
                        if (Utils.isEmpty(path) || Utils.getMimeType(path!!) == null) {
                            AlertDialog.Builder(this)
                                    .message(Restring.getString(this, R.string.unsupported_documented_added))
                                    .button(R.string.ok_text)
                                    .listener(object : AlertDialog.Listener {
                                        override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                        }
                                    })
                                    .build().show()
                        } else if (Utils.getMimeType(path) == "application/pdf" || Utils.getMimeType(path) == "text/csv" || Utils.getMimeType(path) == "text/comma-separated-values" || Utils.getMimeType(path) == "application/msword" || Utils.getMimeType(path) == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" || Utils.getMimeType(path) == "application/vnd.ms-powerpoint" || Utils.getMimeType(path) == "application/vnd.openxmlformats-officedocument.presentationml.presentation" || Utils.getMimeType(path) == "application/vnd.ms-excel" || Utils.getMimeType(path) == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" || Utils.getMimeType(path) == "text/plain")
                            // Only the listed PDF, CSV, Word, PowerPoint, Excel and plain-text
                            // MIME types are uploaded; any other type gets the same alert.
                            cfDocumentView!!.uploadCustomFieldDocAndImage(path, true)
                        else {
                            AlertDialog.Builder(this)
                                    .message(Restring.getString(this, R.string.unsupported_documented_added))
                                    .button(R.string.ok_text)
                                    .listener(object : AlertDialog.Listener {
                                        override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                        }
                                    })
                                    .build().show()
                        }
                    }
                }
                else -> {
                    // parseActivityResult returns null for request codes that were not started by
                    // IntentIntegrator, and those are handed to super.
                    val scanRes = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                    if (scanRes != null) {
                        // A null content means the scan was cancelled.
                        if (scanRes.contents == null) {
                            Toast.makeText(this, Restring.getString(this, R.string.canceled_text), Toast.LENGTH_LONG).show()
                        } else {
                            if (barcodeRequestCode == 525) {
                                val cfBarcode = getCustomFieldBarcode()
                                cfBarcode?.addBarcode(scanRes.contents)

                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }
        }
    }

    /**
     * An empty permissions array ends the call at once. If any permission was refused, every
     * refused one that no longer shows a rationale is counted as permanently denied, which
     * triggers a one-off dialog pointing to app settings. When all are granted, the request code
     * picks the follow-up action.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult$requestCode")
        if (permissions.isEmpty()) return
        //process the result for all the permissions requested
        if (!grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }) {
            var somePermissionForeverDenied = false
            for (permission in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    //denied
                    Log.e("denied", permission)
                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        //allowed
                        Log.e("allowed", permission)
                    } else {
                        //set to never ask again
                        Log.e("set to never ask again", permission)
                        somePermissionForeverDenied = true
                    }
                }
            }
            //Show alert dialog to open settings
            if (somePermissionForeverDenied && !isPermissionDialogShowing) {
                android.app.AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " + "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings") { dialog, which ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            // NEW_TASK opens the system settings page in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        }
                        .setNegativeButton("Cancel") { dialog, which -> isPermissionDialogShowing = false }
                        .setCancelable(false)
                        .create()
                        .show()
                // Set after show and reset by both buttons. The dialog cannot be cancelled, so one
                // of the buttons always clears it.
                isPermissionDialogShowing = true
            }
        } else {
            if (imageUtils == null) {
                imageUtils = ImageUtils(this)
            }
            when (requestCode) {
                // Code 2 starts the camera with result code 512, and code 4 opens the gallery with
                // 513. onActivityResult handles both codes.
                2 -> {
                    imageUtils!!.setCameraRequestCode(512)
                    imageUtils!!.startCamera()
                }

                3, 5 -> {
                    val cfImageView = getCustomFieldImageView()

                    cfImageView!!.compressAndSaveImageBitmap()
                }
                4 -> {
                    imageUtils!!.setGalleryRequestCode(513)
                    imageUtils!!.openGallery()
                }
            }
        }
    }


    /**
     * Deletes the image at the given index from the field view at signupTemplatePosition, if that
     * view is an image view.
     */
    fun deleteCustomFieldImage(position: Int) {
        val cfImageView = getCustomFieldImageView()
        cfImageView?.deleteImage(position)
    }

    /**
     * Same as deleteCustomFieldImage, but for a document view.
     */
    fun deleteCustomFieldDocument(position: Int) {
        val cfDocumentView = getCustomFieldDocumentView()
        cfDocumentView?.deleteImage(position)
    }

    /**
     * Applies a pushed status and admin message, then re-renders. render touches views, so the
     * update is posted to the UI thread.
     */
    fun updateRegistrationStatus(appNotification: AppNotification) {
        runOnUiThread { fleetInfo!!.registration_status = appNotification.registration_status
            fleetInfo!!.admin_action_message = appNotification.admin_action_message
            render()
        }
    }

    /**
     * Refreshes the session with device details and shows the progress bar in place of the refresh
     * button. The advertising ID is added asynchronously, and the request is only sent from
     * onSuccess.
     */
    private fun loginViaAccessToken() {
        progressbar.visibility = View.VISIBLE
        btnRefresh.visibility = View.GONE
        val commonParams = CommonParams.Builder()
                .add("device_type", Dependencies.getDeviceType(this).toString())
                .add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2")
                .add("apk_validation", 1)

        Dependencies.getAdvertisingIDWithParam(this, commonParams, object : AdvertisingIDListener {
            override fun onSuccess(builder: CommonParams.Builder?) {
                val apiInterface = RestClient.getApiInterface(this@VerificationActivity)
                apiInterface.fleetAccessTokenLogin(builder?.build()?.map)
                        .enqueue(responseResolver)
            }
        })
    }

    /**
     * A getter, so each access builds a new resolver.
     */
    private val responseResolver: ResponseResolver<CommonResponse>
        get() {
            Log.e(TAG, "getResponseResolver")
            return object : ResponseResolver<CommonResponse>(this, false, true) {
                // Takes the first FleetInfo in the login data and resets template_data from it
                // before re-rendering. Both success and failure restore the refresh button.
                override fun success(commonResponse: CommonResponse) {
                    val loginData = commonResponse.toResponseModel(LoginData::class.java) as LoginData
                    Dependencies.saveLoginData(this@VerificationActivity, loginData)
                    fleetInfo = loginData.fleetInfo[0]
                    template_data = fleetInfo!!.signup_template_data
                    tvPendingMessage.text = fleetInfo!!.fleet_signup_info
                    progressbar.visibility = View.GONE
                    btnRefresh.visibility = View.VISIBLE
                    render()
                }

                override fun failure(error: APIError<*>) {
                    progressbar.visibility = View.GONE
                    btnRefresh.visibility = View.VISIBLE
                }
            }
        }

    /**
     * Looks the field up by equality. indexOf gives -1 when the field is missing, which
     * getCustomFieldBarcode rejects.
     */
    fun setCustomFieldPosition(customField: CustomField) {
        signupTemplatePosition = getSignupTemplate().indexOf(customField)
        Log.i("signupTemplatePosition", "==$signupTemplatePosition")
        Log.i("getSignup_template_data", "==" + getSignupTemplate().size)
    }

    fun setBarcodeRequestCode(barcodeRequestCode: Int) {
        this.barcodeRequestCode = barcodeRequestCode
    }

    /**
     * "Scan" starts a zxing scan whose result arrives in onActivityResult's fallback branch.
     * "Manually" switches the current barcode field to typed entry and raises the keyboard.
     */
    fun scanBarcodePopup(message: String) {
        Utils.hideSoftKeyboard(this)
        OptionsDialog.Builder(this).message(message)
                .positiveButton(R.string.scan).negativeButton(R.string.manually)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        val integrator = IntentIntegrator(this@VerificationActivity)
                        integrator.setOrientationLocked(false)
                        integrator.initiateScan()
                    }

                    override fun performNegativeAction(
                            purpose: Int,
                            backpack: Bundle?
                    ) {
                        val cfBarcode = getCustomFieldBarcode()
                        Log.i("cfBarcode", "==$cfBarcode")
                        if (cfBarcode != null) {
                            cfBarcode.addBarcodeManually()
                            Utils.showSoftKeyboard(this@VerificationActivity)
                        }
                    }
                }).build().show()

    }

    /**
     * Builds a list of problem fields from getSignupTemplate() and shows it in one dialog. It
     * returns false if any field is listed.
     */
    private fun checkTaskForCompletion(): Boolean {
        var message: String
        var completed = true
        val incompleteCustomFields = ArrayList<String>()
        getSignupTemplate().forEach { field ->
            if (field.isInComplete) {
                message = ""
                val status = field.status
                // Adds the status message as a suffix only while the field's status is neither
                // NONE nor SUCCESSFUL. For example, a field labelled A with a pending upload is
                // listed as "A (message...)".
                if (status != null && status !== Constants.ActionEvent.NONE && status !== Constants.ActionEvent.SUCCESSFUL)
                    message = " (" + status.getMessage(this) + "...)"
                incompleteCustomFields.add(field.getLabelName(this) + message)
                completed = false
            } else if (field.data_type.equals("DocumentWithExpiry", ignoreCase = true) &&
                    !field.isReadOnly && Utils.isEmpty(field.expiry_date) &&
                    (field.isMandatory || !Utils.isEmpty(field.data) || !Utils.isEmpty(field.fleet_data))) {
                message = ": " + Restring.getString(this,R.string.expiry_date_text) + " " + Restring.getString(this,R.string.is_mandatory)
                incompleteCustomFields.add(field.getLabelName(this) + message)
                completed = false
            }
        }

        if (!completed) {
            val mandatoryFieldsMsgBuilder = TaskMandatoryFieldsDialog.Builder(this)
            mandatoryFieldsMsgBuilder.message(Restring.getString(this,R.string.fields_mandatory_text))
            if (!completed)
                mandatoryFieldsMsgBuilder
                        .add(Restring.getString(this,R.string.custom_fields_text), incompleteCustomFields.toTypedArray(), View.OnClickListener { })
            mandatoryFieldsMsgBuilder.itemBullet('*').subItemBullet('-')
                    .listener(object : TaskMandatoryFieldsDialog.Listener {
                        override fun performPostAlertAction(backpack: Bundle?) {
                        }
                    })
                    .build().show()
        }
        return completed
    }

    /**
     * Opens the dialer with the support number from the string resources.
     */
    fun callSupport(v: View) {
        Utils.openCallDialer(this, Restring.getString(this, R.string.support_phone))
    }

    /**
     * Returns the barcode field view only when signupTemplatePosition lies in 0 until size and the
     * view there is a SignupTemplateTextView; otherwise it returns null.
     */
    private fun getCustomFieldBarcode(): SignupTemplateTextView? {
        val customFields = getSignupTemplate()
        return if (0 < customFields.size && signupTemplatePosition >= 0 && signupTemplatePosition < customFields.size) {
            val view = if (signupTemplatePosition <customFields.size) customFields[signupTemplatePosition].view else null
            view as? SignupTemplateTextView
        } else
            null
    }

    /**
     * Returns null for an empty list, an index at or past the end, or a view that is not an image
     * view.
     */
    private fun getCustomFieldImageView(): SignupTemplateImageView? {
        val customFields = getSignupTemplate()
        return if (0 < customFields.size) {
            val view = if (signupTemplatePosition < customFields.size) customFields[signupTemplatePosition].view else null
            view as? SignupTemplateImageView
        } else
            null
    }

    /**
     * Same lookup as getCustomFieldImageView, cast to a document view.
     */
    private fun getCustomFieldDocumentView(): SignupTemplateDocumentView? {
        val customFields = getSignupTemplate()
        return if (0 < customFields.size) {
            val view = if (signupTemplatePosition < customFields.size) customFields[signupTemplatePosition].view else null
            view as? SignupTemplateDocumentView
        } else
            null
    }

    /**
     * Always reads AppManager's current FleetInfo, so position-based lookups index this list
     * rather than template_data.
     */
    fun getSignupTemplate(): ArrayList<CustomField> {
        val fleetInfo = appManagerInstance.fleetInfo
        return fleetInfo.signup_template_data
    }

    /**
     * On success it stores the teams so that showCustomFields can build the spinner, then opens
     * the form. failure does nothing, so the form stays hidden.
     */
    private fun getTeamandTagsDetails() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build()
        RestClient.getApiInterface(this).getTeamTagsOnSignup(params.getMap()).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                teamAndTagPojo = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                layoutReVerification.visibility = View.GONE
                showEnterDocumentsUI()
            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    /**
     * Fills the spinner and preselects the saved team. The comparison trims spaces and control
     * characters and ignores case, so " Alpha" matches "alpha ".
     */
    private fun setTeams(teamsPojo: UniversalPojo ) {
        layoutTeams.visibility = View.VISIBLE
        tvLabel.text = Restring.getString(this,R.string.select_your_team)
        dropdownList = teamsPojo.teams
        spnCustomFieldValues.adapter = ArrayAdapter(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList!!)
        spnCustomFieldValues.onItemSelectedListener = this
        val size = dropdownList!!.size
        for (i in 0 until size){
            if (fleetInfo!!.getSelectedTeam(this).trim { it <= ' ' }.equals(dropdownList!![i].trim { it <= ' ' }, ignoreCase = true)) {
                lastPosition = i
            }
        }
        spnCustomFieldValues.setSelection(lastPosition)
        // The team row is disabled in profile mode.
        layoutTeams.isEnabled = !isProfile
    }

    /**
     * Copies the chosen team into tvDropDownValue, which submitTemplate reads.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        tvDropDownValue.text = dropdownList!![position]
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * When an EditText has focus and the touch is an UP or MOVE event, the content root takes the
     * focus away. The keyboard is hidden only if the touch falls outside the EditText.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        try {
            val view = currentFocus
            if (ev != null && view != null) {
                if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) {
                    if (view is EditText) {
                        val scrcoords = IntArray(2)
                        view.getLocationOnScreen(scrcoords)
                        // Converts the screen point into the EditText's parent coordinates. For
                        // example, with left=20 on screen at x 120 and rawX 300, x = 300+20-120 =
                        // 200, which is then checked against left..right.
                        val x = ev.rawX + view.left - scrcoords[0]
                        val y = ev.rawY + view.top - scrcoords[1]

                        val contentView = findViewById<View>(android.R.id.content)
                        contentView.isFocusableInTouchMode = true
                        findViewById<View>(android.R.id.content).clearFocus()
                        if (x < view.left || x > view.right || y < view.top || y > view.bottom) {
                            Utils.hideSoftKeyboard(this)
                        }
                    }
                }
            }
            return super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }
}
