/*
 * Offers only a refresh button. It signs in again with the stored access token, saves whatever
 * login data comes back and checks the pending flag on the first fleet entry. While the flag is
 * set, the agent sees a message and stays here; otherwise LoginDataParser takes over with the new
 * data.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.model.LoginData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

/**
 * Shown after sign-in while the agent's background check waits for their authorization; refresh
 * asks the backend again and goes on as sign-in does once the check no longer waits.
 */
class BackgroundCheckActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background_check)
        findViewById<View>(R.id.btnRefresh).setOnClickListener { refresh() }
    }

    private fun refresh() {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("device_type", Dependencies.getDeviceType(this).toString())
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("version", "v2")
            .build()
        RestClient.getApiInterface(this).fleetAccessTokenLogin(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val loginData = commonResponse.toResponseModel(LoginData::class.java)
                // Saved before the flag is read, so the stored login data is the latest even while
                // the check is still pending.
                Dependencies.saveLoginData(this@BackgroundCheckActivity, loginData)
                if (loginData.fleetInfo[0].isCheckerAuthorizationPending)
                    Utils.snackBar(this@BackgroundCheckActivity, Restring.getString(this@BackgroundCheckActivity, R.string.background_check_pending))
                else
                    LoginDataParser(this@BackgroundCheckActivity).parseLoginData(loginData)
            }

            // Failure does nothing here; the agent can press refresh again.
            override fun failure(error: APIError<*>) {}
        })
    }
}
