/*
 * Sends the typed code and the access token to be checked. On success it copies the registration
 * status from the answer into the FleetInfo this screen was started with, passes that to
 * LoginDataParser and closes. A second action asks the server for a new code and shows the
 * server's message. Both requests read the token from Dependencies, so one must already be stored.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

/**
 * Confirms the phone of an agent who has just signed up with the code the server sent it; a
 * confirmed agent goes on to the screen its registration status names.
 */
class OTPActivity : BaseActivity() {
    private lateinit var etOtp: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        etOtp = findViewById(R.id.etOtp)
        findViewById<TextView>(R.id.tvOtpMessage).text = Restring.getString(this, R.string.enter_otp_text)
        findViewById<Button>(R.id.btnVerifyOtp).text = Restring.getString(this, R.string.verify_text)
        findViewById<TextView>(R.id.tvResendOtp).text = Restring.getString(this, R.string.resend_otp_text)
        findViewById<View>(R.id.btnVerifyOtp).setOnClickListener { verifyOtp() }
        findViewById<View>(R.id.tvResendOtp).setOnClickListener { resendOtp() }
    }

    private fun verifyOtp() {
        // An empty field sends nothing and shows nothing; the tap is simply ignored.
        if (Utils.areEmpty(etOtp)) return
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("otp", Utils.get(etOtp))
            .build()
        RestClient.getApiInterface(this).verifyOtp(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val pojo = commonResponse.toResponseModel(UniversalPojo::class.java)
                // The screen must be started with a FleetInfo extra keyed by its class name;
                // without it this line throws inside the success callback.
                val fleetInfo: FleetInfo = intent.getParcelableExtra(FleetInfo::class.java.name)!!
                fleetInfo.registration_status = pojo.registrationStatus
                LoginDataParser(this@OTPActivity).enBundleAndPassData(fleetInfo)
                // Finishing after the hand-off removes the code screen from the back stack.
                finish()
            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    private fun resendOtp() {
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build()
        RestClient.getApiInterface(this).resendOtp(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // The text comes from the server's response, so its wording is whatever the server
                // sends.
                Utils.snackBar(this@OTPActivity, commonResponse.message, 1)
            }

            override fun failure(error: APIError<*>) {
            }
        })
    }
}
