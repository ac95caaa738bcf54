package com.obvalin.fragment.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.obvalin.R
import com.obvalin.structure.BaseFragmentX

/**
 * Asks for the email to which the password reset is sent; it starts with the email typed on the
 * sign-in screen.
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
        view.findViewById<EditText>(R.id.etEmail).setText(arguments?.getString("email"))
        return view
    }
}
