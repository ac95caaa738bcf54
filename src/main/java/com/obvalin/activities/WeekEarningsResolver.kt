/*
 * Applies an earnings response to an EarningsActivity. It appends each task group to weekTaskList,
 * tagging tasks with their place in the group, and stores the paging offset. For a seven-day
 * request it also fills the bar labels and values, scales the graph, sets the month and week
 * captions and colours today's label. updateGraph == 1 then pushes the values to the chart.
 * Success ends by clearing the loading state, refreshing the adapter and removing the
 * not-touchable flag; failure clears loading and resets the empty view only when no tasks exist.
 */
package com.obvalin.activities

import android.app.Activity
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.model.earnings.Earnings
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils

class WeekEarningsResolver(private val earningsActivity: EarningsActivity, private val numberOfDays: Int, private val date: String, private val updateGraph: Int, activity: Activity?, showProgress: Boolean?, cancellable: Boolean?) : ResponseResolver<CommonResponse>(activity, showProgress, cancellable) {
    override fun success(commonResponse: CommonResponse) {
        earningsActivity.shimmerFrameLayout.visibility = View.GONE
        val response = commonResponse.toResponseModel(Earnings::class.java)
        // The weekly total is written only while offset is still 0, before this or any earlier
        // response has updated it, so later pages keep the first total.
        if (earningsActivity.offset == 0)
            earningsActivity.tvTotalEarnings.text = response.week_total
        earningsActivity.offset = response.offset
        for (tasks in response.week_tasks) {
            // A group of one is ONLY_TASK, index 0 is FIRST_TASK and the last index is LAST_TASK,
            // while middle tasks keep their existing status. For example, a group of 3 gets FIRST,
            // unchanged, LAST.
            for (i in tasks.indices) {
                if (tasks.size == 1)
                    tasks[i].linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                else if (i == 0)
                    tasks[i].linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                else if (i == tasks.size - 1)
                    tasks[i].linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                earningsActivity.weekTaskList.add(tasks[i])
            }
        }
        // date is the week's first day and getPostSixDate gives the seventh, so a week that spans
        // two months is captioned "first month/" and "second month" on two lines.
        if (numberOfDays == 7) {
            if (DateUtils.instance.getMonthByDate(date) != DateUtils.instance.getMonthByDate(DateUtils.instance.getPostSixDate(date))) earningsActivity.tvCurrentMonth.text = """
                            ${DateUtils.instance.getMonthByDate(date)}/
                            ${DateUtils.instance.getMonthByDate(DateUtils.instance.getPostSixDate(date))}
                            """.trimIndent() else earningsActivity.tvCurrentMonth.text = DateUtils.instance.getMonthByDate(date)
            // weekReportList[0] and [6] are read below, and each entry indexes barDateList, so
            // seven report entries are expected.
            earningsActivity.weekReportList = response.week_report
            var i = 0
            while (i < earningsActivity.weekReportList.size) {
                // After trimIndent the label is the day on the first line and the date on the
                // second, and only its first character is set bold.
                val ssb = SpannableStringBuilder("""
    ${earningsActivity.weekReportList[i].day}
    ${earningsActivity.weekReportList[i].date}
    """.trimIndent())
                ssb.setSpan(StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                earningsActivity.barDateList!![i]!!.text = ssb
                // Totals are appended to barValueList, and range ends as the largest of its value
                // on entry and every total seen here.
                earningsActivity.barValueList!!.add(earningsActivity.weekReportList[i].total)
                if (earningsActivity.range < earningsActivity.barValueList!![i])
                    earningsActivity.range = earningsActivity.barValueList!![i]
                i++
            }
            // Round the highest value up to a multiple of 100 and split it into four graph steps
            earningsActivity.range = Math.round(earningsActivity.range).toDouble()
            // For example, a highest total of 237.4 rounds to 237 and counts up to 300, and 300 /
            // 4 gives steps of 75. A zero maximum stays 0.
            while (earningsActivity.range % 100 != 0.0) earningsActivity.range = earningsActivity.range + 1
            earningsActivity.range = earningsActivity.range / 4
            earningsActivity.setRange(earningsActivity.range)
            // The caption shows the first date, a dash and the seventh date, followed by the month
            // and year of the seventh day. A week crossing a year end therefore shows the later
            // year.
            earningsActivity.tvCurrentWeek.text = "${earningsActivity.weekReportList[0].date}-${earningsActivity.weekReportList[6].date} " + DateUtils.instance.getMonthByDate(DateUtils.instance.getPostSixDate(date)) + " " + DateUtils.instance.getYearByDate(DateUtils.instance.getPostSixDate(date))
            if (earningsActivity.weekTaskList.isEmpty()) {
                earningsActivity.frameNoTask.visibility = View.VISIBLE
                earningsActivity.layoutEarnings.visibility = View.GONE
            } else {
                earningsActivity.frameNoTask.visibility = View.GONE
                earningsActivity.layoutEarnings.visibility = View.VISIBLE
            }
            val currentDay = DateUtils.instance.currentDay
            val month = DateUtils.instance.getMonthForInt(DateUtils.instance.currentMonth)
            // Highlight today's date only while the shown week lies in the current year and month
            for (i in earningsActivity.barDateList!!.indices) {
                val dayWithMonth = earningsActivity.barDateList!![i]!!.text.toString()
                // substring(2) drops the first two characters, which for a one-character day are
                // the day and the line break, leaving the date text that is compared with
                // currentDay.
                val day = dayWithMonth.substring(2)
                // The test passes if either end of the week shares today's year and its month name
                // appears within today's month name. Otherwise the loop breaks and leaves every
                // label colour as it was.
                if ((DateUtils.instance.getYearByDate(date) == DateUtils.instance.getYearByDate(DateUtils.instance.todaysDate) || DateUtils.instance.getYearByDate(DateUtils.instance.getPostSixDate(date)) == DateUtils.instance.getYearByDate(DateUtils.instance.todaysDate)) && (month.contains(DateUtils.instance.getMonthByDate(date)) || month.contains(DateUtils.instance.getMonthByDate(DateUtils.instance.getPostSixDate(date))))) {
                    if (day == currentDay.toString()) earningsActivity.barDateList!![i]!!.setTextColor(ContextCompat.getColor(earningsActivity, R.color.black)) else earningsActivity.barDateList!![i]!!.setTextColor(ContextCompat.getColor(earningsActivity, R.color.black_50))
                } else break
            }
            // Records the start date of the week just shown.
            earningsActivity.currentMondayDate = date
        }
        if (updateGraph == 1) earningsActivity.setValue(earningsActivity.barValueList)
        earningsActivity.loading = false
        earningsActivity.progressBar.visibility = View.GONE
        // Clearing the pool before notifyDataSetChanged makes the list build new item views
        // instead of reusing pooled ones.
        earningsActivity.recyclerView.recycledViewPool.clear()
        earningsActivity.earningAdapter?.notifyDataSetChanged()
        earningsActivity.shimmerFrameLayoutRecycle.visibility = View.GONE
        // Removing FLAG_NOT_TOUCHABLE lets the window receive touches again.
        earningsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * weekTaskList is left unchanged. The no-task view, touch flag and list shimmer are reset only
     * when it is empty, and otherwise they stay as they were.
     */
    override fun failure(error: APIError<*>?) {
        earningsActivity.loading = false
        earningsActivity.progressBar.visibility = View.GONE
        earningsActivity.shimmerFrameLayout.visibility = View.GONE
        if (earningsActivity.weekTaskList.isEmpty()) {
            earningsActivity.frameNoTask.visibility = View.VISIBLE
            earningsActivity.layoutEarnings.visibility = View.GONE
            earningsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            earningsActivity.shimmerFrameLayoutRecycle.visibility = View.GONE
        }
    }

}
