/*
 * Gives fragments a fixed setup order: the view is inflated from getContentView, init and render
 * run, then the host BaseActivity is told. On detach the child fragment manager field is cleared
 * by reflection.
 */
package com.obvalin.structure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.lang.reflect.Field

abstract class BaseFragment : Fragment() {

    protected abstract fun getContentView(): Int

    protected abstract fun init(parentView: View)

    protected abstract fun render(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(getContentView(), container, false)
    }

    override fun onViewCreated(parentView: View, savedInstanceState: Bundle?) {
        // The host must be a BaseActivity; any other host, or none, throws after init and render
        // have already run.
        init(parentView)
        render(savedInstanceState)
        (activity as BaseActivity?)!!.onFragmentInitialized()
    }

    override fun onDetach() {
        super.onDetach()
        // A missing or inaccessible field is rethrown as RuntimeException, failing the detach.
        try {
            val childFragmentManager: Field =
                Fragment::class.java.getDeclaredField("mChildFragmentManager")
            childFragmentManager.isAccessible = true
            childFragmentManager.set(this, null)

        } catch (e: NoSuchFieldException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }
    }
}
