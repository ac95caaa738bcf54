/*
 * Shows only the splash layout and has no behaviour of its own. The companion lazily creates one
 * shared instance and keeps it, and getInstance returns it. setInstance can replace that instance,
 * or set it to null so the next getInstance builds a fresh one.
 */
package com.obvalin.fragment.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvalin.R
import com.obvalin.structure.BaseFragmentX

/**
 * The app's name and logo, shown while the launcher decides where to go.
 */
class SplashFragment : BaseFragmentX() {

    companion object {
        private var splashFragment: SplashFragment? = null

        fun getInstance(): SplashFragment? {
            if (null == splashFragment) {
                splashFragment = SplashFragment()
            }
            return splashFragment
        }

        fun setInstance(splashFragment: SplashFragment?) {
            SplashFragment.splashFragment = splashFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }
}
