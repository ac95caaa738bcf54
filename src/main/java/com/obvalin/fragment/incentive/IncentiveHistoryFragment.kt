/*
 * Lists the history of an IncentiveData in a vertical RecyclerView. refreshData stores the data
 * and passes its history to the adapter when one exists. onViewCreated builds that adapter and
 * then replays the stored data, so data given before the view existed still appears.
 */
package com.obvalin.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.IncentiveHistoryAdapter
import com.obvalin.model.incentive.IncentiveData

/**
 * The incentives of the days before today.
 */
class IncentiveHistoryFragment : Fragment() {
    private var incentiveData: IncentiveData? = null
    private var historyAdapter: IncentiveHistoryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_incentive_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rvHistory = view.findViewById<RecyclerView>(R.id.rvIncentiveHistory)
        rvHistory.layoutManager = LinearLayoutManager(requireContext())
        // Each new view gets a fresh, empty adapter, which the replay below refills.
        historyAdapter = IncentiveHistoryAdapter(requireContext(), ArrayList())
        rvHistory.adapter = historyAdapter
        incentiveData?.let { refreshData(it) }
    }

    fun refreshData(incentiveData: IncentiveData) {
        this.incentiveData = incentiveData
        historyAdapter?.refreshAdapterDataSet(incentiveData.history)
    }
}
