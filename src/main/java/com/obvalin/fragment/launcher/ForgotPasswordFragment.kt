/*
 * Asks the server to send a password reset for an email. The view prefills the field from the
 * "email" argument, and the submit button passes the field's text to sendPasswordReset. That
 * method rejects an empty value, hides the keyboard, posts the email as the "email" parameter and
 * shows the server's message in a snackbar on success. The companion keeps one shared instance
 * that setInstance can replace or clear.
 */
package com.obvalin.fragment.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Utils

/**
 * Sends a password reset for the typed email; it starts with the email typed on the sign-in
 * screen.
 */
class ForgotPasswordFragment : BaseFragmentX() {

    companion object {
        private var forgotPasswordFragment: ForgotPasswordFragment? = null

        /**
         * Keeps one instance; a bundle given here becomes its arguments for the next time it is
         * shown.
         */
        fun getInstance(bundle: Bundle?): ForgotPasswordFragment? {
            if (null == forgotPasswordFragment) {
                forgotPasswordFragment = ForgotPasswordFragment()
            }
            // A null bundle keeps the arguments already set, and while the instance is added a new
            // bundle is ignored.
            if (bundle != null && !forgotPasswordFragment!!.isAdded) {
                forgotPasswordFragment!!.arguments = bundle
            }
            return forgotPasswordFragment
        }

        fun setInstance(forgotPasswordFragment: ForgotPasswordFragment?) {
            ForgotPasswordFragment.forgotPasswordFragment = forgotPasswordFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        val etEmail = view.findViewById<EditText>(R.id.etEmail)
        // With no arguments or no email key the text is null, which leaves the field empty.
        etEmail.setText(arguments?.getString("email"))
        view.findViewById<Button>(R.id.btnSubmit).setOnClickListener { sendPasswordReset(Utils.get(etEmail)) }
        return view
    }

    private fun sendPasswordReset(email: String) {
        val activity = requireActivity()
        // Only emptiness is checked before the request; there is no format check.
        if (email.isEmpty()) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_username_text))
            return
        }
        Utils.hideSoftKeyboard(activity)
        val params = CommonParams.Builder().add("email", email).build()
        RestClient.getApiInterface(activity).forgotPassword(params.map)
            .enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
                override fun success(commonResponse: CommonResponse) {
                    Utils.snackBar(activity, commonResponse.message, 1)
                }

                // A failure adds nothing beyond what ResponseResolver itself does with it.
                override fun failure(error: APIError<*>) {}
            })
    }
}
