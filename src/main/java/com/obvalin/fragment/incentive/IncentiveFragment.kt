/*
 * Fills three text views from an IncentiveData. refreshData always stores the data but writes the
 * views only once a view exists, and onViewCreated replays the stored data. Data can therefore be
 * pushed before or after the view is built.
 */
package com.obvalin.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.IncentiveData

/**
 * Today's incentive plan: tasks completed, the incentive earned, and the next goal.
 */
class IncentiveFragment : Fragment() {
    private var incentiveData: IncentiveData? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_incentive, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        incentiveData?.let { refreshData(it) }
    }

    fun refreshData(incentiveData: IncentiveData) {
        this.incentiveData = incentiveData
        val view = view ?: return
        view.findViewById<TextView>(R.id.tvTasksCompleted).text =
            Restring.getString(requireContext(), R.string.task_nextgoal) + " " + incentiveData.taskCompletedToday
        // Shown as a dollar sign followed by the value's plain string form, with no number
        // formatting.
        view.findViewById<TextView>(R.id.tvIncentiveEarned).text = "$" + incentiveData.incentives
        // A nextGoal of 0 shows the all-reached text. Otherwise, for example, nextGoal 5 and
        // nextIncentive 20 give the format arguments 5 and "$20".
        view.findViewById<TextView>(R.id.tvNextGoal).text = if (incentiveData.nextGoal == 0)
            Restring.getString(requireContext(), R.string.all_goals_reached)
        else
            String.format(Restring.getString(requireContext(), R.string.next_goal_format), incentiveData.nextGoal, "$" + incentiveData.nextIncentive)
    }
}
