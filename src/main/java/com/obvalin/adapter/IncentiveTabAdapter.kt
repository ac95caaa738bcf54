package com.obvalin.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvalin.fragment.incentive.IncentiveFragment
import com.obvalin.fragment.incentive.IncentiveHistoryFragment
import com.obvalin.model.incentive.IncentiveData

/**
 * Provides the incentive plan and history tabs.
 */
class IncentiveTabAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {
    /**
     * Both pages are built once here and kept for the adapter's lifetime, so getItem hands back
     * the same instances every time; instantiateItem puts in their place the pages the pager
     * shows, which after a recreation are the restored ones.
     */
    private val mFragmentList: ArrayList<Fragment> = ArrayList()
    private val mFragmentTitleList: MutableList<String> = ArrayList()

    init {
        mFragmentList.add(0, IncentiveFragment())
        // Titles are added in the same order as the fragments so that the same index names the
        // matching page.
        mFragmentTitleList.add("Plan Today")
        mFragmentList.add(1, IncentiveHistoryFragment())
        mFragmentTitleList.add("History")
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        mFragmentList[position] = fragment
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mFragmentTitleList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }


    /**
     * Sends the same data to both pages; this does not call the pager's own data-change
     * notification.
     */
    fun notifyDataSetChanged(incentiveData: IncentiveData) {
        for (fragment in mFragmentList) {
            if (fragment is IncentiveFragment) {
                fragment.refreshData(incentiveData)
            }
            if (fragment is IncentiveHistoryFragment) {
                fragment.refreshData(incentiveData)
            }
        }
    }
}
