/*
 * Runs the sign-up screen: it fills in the form labels, checks the fields in a fixed order and
 * posts them to the fleet sign-up call. Before posting, evaluateLoginStatus checks the network,
 * Play services and a stored device token. If the token is missing, this activity is registered
 * for a token callback, and onTokenReceived restarts registration only when registrationStatus was
 * left at NO_DEVICE_TOKEN. While a request is running, the sign-up button is made unclickable and
 * the sign-in link is disabled, and failure restores both. On success the access token and
 * logged-in flag are saved, the fleet data goes to LoginDataParser and the task's activities are
 * finished.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fcm.FCMTokenInterface
import com.obvalin.fcm.MyFirebaseInstanceId
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils
import java.io.IOException

/**
 * Acts as its own click, country-picker, editor-action and FCM token listener, so every callback
 * for this screen ends up in members of this class.
 */
class SignUpActivity : BaseActivity(), View.OnClickListener, CountryPickerListener, TextView.OnEditorActionListener, FCMTokenInterface {

    /**
     * Used as the log tag in evaluateLoginStatus and onTokenReceived.
     */
    private val TAG = SignUpActivity::class.java.name

    /**
     * View ids are kept as fields so onClick can match them against v.id; the terms link is
     * matched by its R.id directly instead.
     */
    private val iSignIn = R.id.tvSignIn
    private val iProfile = R.id.profileRl
    private val iSignUP = R.id.btnSignUp
    private val iCountryCode = R.id.rlCountryCode

    private lateinit var metFirstName: MaterialEditText
    private lateinit var metLastName: MaterialEditText
    private lateinit var metUserName: MaterialEditText
    private lateinit var metEmail: MaterialEditText
    private lateinit var metPhone: MaterialEditText
    private lateinit var metPassword: MaterialEditText
    private lateinit var metConfirmPassword: MaterialEditText

    private lateinit var tvSignIn: TextView
    private lateinit var btnSignUp: Button
    private lateinit var profileImg: ImageView
    private lateinit var tvCountryCode: TextView

    /**
     * Nullable because onClick rebuilds the picker when it is null before showing it.
     */
    private var countryPicker: CountryPicker? = null
    /**
     * Holds the most recent result of evaluateLoginStatus; onTokenReceived reads it to decide
     * whether a token arrival should restart registration.
     */
    private var registrationStatus: Constants.LoginStatus? = null
    private lateinit var imageUtils: ImageUtils
    /**
     * Visibility flags flipped by the two field click listeners; both start false, so the first
     * tap on a field shows its text.
     */
    private var isPasswordShowing: Boolean = false
    private var isConfirmPasswordShowing: Boolean = false

    //region ACTIVITY LIFE CYCLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, or the lookups find nothing.
        setContentView(R.layout.activity_signup)
        metEmail = findViewById(R.id.metEmail)
        profileImg = findViewById(R.id.profileImg)

        tvCountryCode = findViewById(R.id.tvCountryCode)
        countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
        countryPicker?.setCountriesList(Utils.getCountryList())
        countryPicker?.setListener(this)

        // The SIM's country sets the initial dial code; when it yields no country, the code falls
        // back to "+1".
        val defaultCountry = Country.getCountryFromSIM(this)
        tvCountryCode.text = defaultCountry?.dialCode ?: "+1"
        metPhone = findViewById(R.id.metPhone)
        metPassword = findViewById(R.id.metPassword)
        val profileRl = findViewById<RelativeLayout>(iProfile)

        metConfirmPassword = findViewById(R.id.metConfirmPassword)
        metFirstName = findViewById(R.id.metFirstName)
        metLastName = findViewById(R.id.metLastName)
        metUserName = findViewById(R.id.metUserName)
        imageUtils = ImageUtils(this@SignUpActivity)

        // Only the confirm field gets the editor listener, so the Done key submits only from the
        // last field.
        metConfirmPassword.setOnEditorActionListener(this)

        val tvTAndC = findViewById<TextView>(R.id.tvTAndC)
        // Each piece is wrapped in its own color span before being appended, so a single TextView
        // shows grey text followed by an accent-colored link phrase.
        var str = Restring.getString(this, R.string.read_and_accept)
        tvTAndC.append(getColoredString(str, ContextCompat.getColor(this, R.color.black_30)))
        tvTAndC.append(" ")
        str = Restring.getString(this, R.string.t_and_c)
        tvTAndC.append(getColoredString(str, ContextCompat.getColor(this, R.color.accent)))

        tvSignIn = findViewById(iSignIn)
        str = Restring.getString(this, R.string.have_an_account)
        tvSignIn.append(getColoredString(str, ContextCompat.getColor(this, R.color.black_30)))
        // The separating space is built into this string, whereas the terms text uses a separate
        // append(" ").
        str = " " + Restring.getString(this, R.string.sign_in)
        tvSignIn.append(getColoredString(str, ContextCompat.getColor(this, R.color.accent)))

        btnSignUp = findViewById(iSignUP)

        // Extra top padding for the country code row on API 21 and 22
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // setPadding takes pixels, so this adds 8 px above the country code row.
            findViewById<LinearLayout>(iCountryCode).setPadding(0, 8, 0, 0)
        }

        // The views passed here are the ones whose ids onClick dispatches on.
        Utils.setOnClickListener(this, tvSignIn, btnSignUp, tvTAndC,
                findViewById(iCountryCode), profileRl)
        setPasswordListener()
        setConfirmPasswordListener()
        // Runs last because it touches every lateinit field; calling it before they are assigned
        // would throw UninitializedPropertyAccessException.
        setStrings()
    }

    /**
     * Hints and floating labels use the same strings, replacing whatever text the layout supplied.
     */
    private fun setStrings() {
        findViewById<TextView>(R.id.tvSignInText).text = Restring.getString(this, R.string.sign_up_heading)
        metFirstName.setHint(Restring.getString(this, R.string.first_name))
        metLastName.setHint(Restring.getString(this, R.string.last_name))
        metUserName.setHint(Restring.getString(this, R.string.username_text))
        metEmail.setHint(Restring.getString(this, R.string.your_email))
        metPhone.setHint(Restring.getString(this, R.string.your_phone))
        metPassword.setHint(Restring.getString(this, R.string.password_hint))
        metConfirmPassword.setHint(Restring.getString(this, R.string.confirm_password_text))

        metFirstName.setFloatingLabelText(Restring.getString(this, R.string.first_name))
        metLastName.setFloatingLabelText(Restring.getString(this, R.string.last_name))
        metUserName.setFloatingLabelText(Restring.getString(this, R.string.username_text))
        metEmail.setFloatingLabelText(Restring.getString(this, R.string.your_email))
        metPhone.setFloatingLabelText(Restring.getString(this, R.string.your_phone))
        metPassword.setFloatingLabelText(Restring.getString(this, R.string.password_hint))
        metConfirmPassword.setFloatingLabelText(Restring.getString(this, R.string.confirm_password_text))

        btnSignUp.text = Restring.getString(this, R.string.sign_up)
    }

    /**
     * Tapping the password field toggles it: when hidden it becomes plain TYPE_CLASS_TEXT with the
     * hide icon, and when shown it goes back to the password variation with the show icon.
     */
    private fun setPasswordListener() {
        metPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isPasswordShowing) {
                    isPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword)
                    metPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
                } else {
                    isPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword)
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT)
                }
                // Puts the cursor back at the end of the text after the input type changes, for
                // example at index 6 for "abc123".
                metPassword.setSelection(metPassword.text!!.length)
            }
        })
    }

    /**
     * Same toggle as the password field but with its own flag, so the two fields switch
     * independently.
     */
    private fun setConfirmPasswordListener() {
        metConfirmPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metConfirmPassword)
                    metConfirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
                } else {
                    isConfirmPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metConfirmPassword)
                    metConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT)
                }
                metConfirmPassword.setSelection(metConfirmPassword.text!!.length)
            }
        })
    }

    /**
     * A null result from compressImage shows a snackbar on rlParent and leaves the current picture
     * in place; otherwise the image loads as a circle with the placeholder.
     */
    private fun compressAndSaveImageBitmap() {
        val imgUri = imageUtils.compressImage()
        if (imgUri == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0)
            return
        }
        PicassoUtils.loadCircularImage(imgUri, profileImg, R.mipmap.profile_placeholder)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled camera or picker return changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                // 301 is the request code that onClick assigns to imageUtils.cameraRequestCode
                // before starting the camera.
                301 -> {
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_camera")
                }

                // The returned URI is copied into imageUtils first so compressImage has a source
                // to read; an IOException is only printed, and no image or snackbar follows.
                302 -> try {
                    imageUtils.copyFileFromUri(data!!.data)
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_gallery")
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            iProfile -> {
                Utils.hideSoftKeyboard(this)
                // The request code must be set before startCamera so the result comes back to the
                // 301 branch.
                imageUtils.cameraRequestCode = 301
                imageUtils.startCamera()
            }
            iSignIn -> performBackAction()
            iSignUP -> attemptSignUp()
            R.id.tvTAndC -> Utils.redirectUserToUrl(this, "https://info.example/terminicondizioni/")

            iCountryCode -> {
                Utils.hideSoftKeyboard(this, tvCountryCode)
                // Recreates the picker with the same title, country list and listener as in
                // onCreate if it has become null.
                if (countryPicker == null) {
                    countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
                    countryPicker?.setCountriesList(Utils.getCountryList())
                    countryPicker?.setListener(this)
                }
                countryPicker?.show(supportFragmentManager, "COUNTRY_PICKER")
            }
        }
    }

    /**
     * Each check returns at the first failure, so only one field shows an error at a time, in this
     * order: empty fields, username, email, phone, length, match.
     */
    private fun attemptSignUp() {
        if (Utils.areEmpty(metUserName, metFirstName, metLastName, metEmail, metPhone, metPassword, metConfirmPassword)) return

        if (!Utils.isValidUserName(metUserName.text.toString())) {
            Utils.setErrorOn(metUserName, Restring.getString(this, R.string.username_vaildation))
            return
        }

        if (!Utils.isEmailValid(Utils.get(metEmail))) {
            Utils.setErrorOn(metEmail, Restring.getString(this, R.string.please_enter_valid_email_text))
            return
        }

        if (!Utils.isValidPhoneNumber(metPhone.text.toString())) {
            Utils.setErrorOn(metPhone, Restring.getString(this, R.string.invalid_phone_number))
            return
        }

        // Passwords under 6 characters are rejected; "abc12" (5) fails and "abc123" passes this
        // check.
        if (Utils.get(metPassword).length < 6) {
            Utils.setErrorOn(metPassword, Restring.getString(this, R.string.password_too_short))
            return
        }

        val password = Utils.get(metPassword)
        // ignoreCase is false, so the comparison is case-sensitive: "Pass12" and "pass12" count as
        // different.
        if (!password.equals(Utils.get(metConfirmPassword), false)) {
            Utils.setErrorOn(metConfirmPassword, Restring.getString(this@SignUpActivity, R.string.password_not_match))
            return
        }

        registerUserOnServer()
    }

    private fun performBackAction() {
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Also called by the retry dialog and by onTokenReceived, so each call runs the full status
     * check again.
     */
    private fun registerUserOnServer() {
        Utils.hideSoftKeyboard(this)
        // Stored so that a later token callback knows whether this attempt stopped for a missing
        // token.
        registrationStatus = evaluateLoginStatus()
        if (registrationStatus == Constants.LoginStatus.SUCCESS) {
            btnSignUp.text = Restring.getString(this, R.string.signing_up)
            // Making the button unclickable also blocks onEditorAction, which checks the same flag
            // before calling performClick.
            btnSignUp.isClickable = false
            tvSignIn.isEnabled = false
            // "name" joins first and last with a space, for example "Ann Lee"; "country_code" is
            // the picker text, such as "+1".
            val params = CommonParams.Builder()
                    .add("name", Utils.get(metFirstName) + " " + Utils.get(metLastName))
                    .add("first_name", Utils.get(metFirstName))
                    .add("last_name", Utils.get(metLastName))
                    .add("login_id", Utils.get(metUserName))
                    .add("phone", Utils.get(metPhone))
                    .add("email", Utils.get(metEmail))
                    .add("device_type", Dependencies.getDeviceType(this))
                    .add("country_code", Utils.get(tvCountryCode))
                    .add("password", Utils.get(metPassword))
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .build()
            RestClient.getApiInterface(this).fleetSignUp(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@SignUpActivity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    val pojo = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                    Dependencies.saveAccessToken(this@SignUpActivity, pojo.accessToken)
                    appManager.setLoggedIn(this@SignUpActivity, true)
                    appManager.logFirebaseEvent("signup_completed")
                    val fleetInfo: FleetInfo = pojo.fleetInfo!!
                    // The top-level registration status is copied onto the fleet info before it is
                    // handed to LoginDataParser.
                    fleetInfo.registration_status = pojo.registrationStatus
                    val bundle = Bundle()
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    LoginDataParser(this@SignUpActivity).enBundleAndPassData(fleetInfo)
                    // Finishes this activity and every activity below it in the task.
                    finishAffinity()
                }

                // Restores the label, clickability and sign-in link that registerUserOnServer
                // changed, so the user can submit again.
                override fun failure(error: APIError<*>) {
                    btnSignUp.text = Restring.getString(this@SignUpActivity, R.string.sign_up)
                    btnSignUp.isClickable = true
                    tvSignIn.isEnabled = true
                }
            })
        }
    }

    override fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int) {
        // Only the dial code is kept; the country name, code and flag are ignored.
        tvCountryCode.text = dialCode
        Utils.hideSoftKeyboard(this, tvCountryCode)
        countryPicker?.dismiss()
    }

    /**
     * Runs the checks in order and returns the first failing status; SUCCESS means all three
     * passed.
     */
    private fun evaluateLoginStatus(): Constants.LoginStatus {
        Log.e(TAG, "evaluateLoginStatus")

        if (!NetworkUtils.isDeviceOnline(this)) {
            // The Retry button calls registerUserOnServer, which re-runs every check; Cancel does
            // nothing.
            OptionsDialog.Builder(this)
                    .message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(dialogPurpose: Int, backpack: Bundle?) {
                            registerUserOnServer()
                        }

                        override fun performNegativeAction(dialogPurpose: Int, backpack: Bundle?) {

                        }
                    })
                    .build().show()
            return Constants.LoginStatus.NO_INTERNET
        }

        // checkPlayServices shows its own dialog or snackbar, so this branch only reports the
        // status.
        if (!checkPlayServices()) return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE

        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            // Registers this activity for the token callback; onTokenReceived then saves the token
            // and, if this status is still current, retries.
            MyFirebaseInstanceId.setCallback(this, this)
            return Constants.LoginStatus.NO_DEVICE_TOKEN
        }

        return Constants.LoginStatus.SUCCESS
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The Done key on the confirm field submits the form through the button's click path,
        // unless a request already holds the button. Returning false lets the keyboard still
        // handle the action as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSignUp.isClickable) btnSignUp.performClick()
        return false
    }

    /**
     * onTokenReceived of FCMTokenInterface
     *
     */
    override fun onTokenReceived(token: String) {
        // Saving the token before the retry lets the retry's evaluateLoginStatus find it; if no
        // attempt was waiting for a token, the token is only stored.
        Log.e(TAG, "onDeviceTokenReceived")
        Dependencies.saveDeviceToken(this, token)
        if (registrationStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) registerUserOnServer()
    }

    override fun onFailure() {
        // Skips re-registering when the activity is closing; otherwise registers it as the
        // callback again on the UI thread.
        if (isFinishing) return
        runOnUiThread(Runnable { MyFirebaseInstanceId.setCallback(this@SignUpActivity, this@SignUpActivity) })
    }

    //region HELPERS

    /**
     * Method to check play service availability
     * true,if available otherwise display dialog
     */
    private fun checkPlayServices(): Boolean {
        // Any result other than SUCCESS returns false: errors the user can resolve get the Play
        // services dialog, and all others get a snackbar.
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 16061).show()
            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.error_device_not_supported), 0)
            }
            return false
        }
        return true
    }

    //endregion

    companion object {

        /**
         * colorId is a resolved color int, such as a ContextCompat.getColor result, not a resource
         * id; the span covers the whole string, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
         * later from taking the color.
         */
        private fun getColoredString(mString: String, colorId: Int): Spannable {
            val spannable = SpannableString(mString)
            spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }
    //endregion
}
