/*
 * Shows the new tasks waiting for the user and closes itself once none remain. Data comes either
 * from the app manager's cached global new-task data or from the getNewTasks request; populateData
 * drops expired groups, tags each task with its place in its linked group, and splits tasks into a
 * just-now list and a time-sorted list. render merges these into one list with header rows for
 * NewTasksAdapter, or closes the screen when nothing is left. refreshTaskList and
 * onTaskStatusChanged remove or reload groups after a status change, and the isRefreshing flag
 * blocks refreshData from starting another request until render has run.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.adapter.NewTasksAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.FleetInfo
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.NewTask
import com.obvalin.model.NewTaskData
import com.obvalin.model.Task
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class NewTaskActivity : BaseActivity(), View.OnClickListener, TaskNotificationDialog.Listener {

    /**
     * Tasks whose just_now is not 1, filled by populateData and pruned by refreshTaskList; shown
     * after the just-now section.
     */
    private val timeSortedTasksList: ArrayList<NewTask> = ArrayList()
    /**
     * Tasks whose just_now equals 1; render shows them first, under their own header row.
     */
    private val latestTaskList: ArrayList<NewTask> = ArrayList()
    /**
     * Rows the adapter displays: header rows marked isDummyTask, each followed by its tasks;
     * cleared and rebuilt on every render call.
     */
    private val allTaskList: ArrayList<NewTask> = ArrayList()
    /**
     * Groups of linked tasks; each inner list is one group, and the first task's job_id becomes
     * every member's parentJobID. After edits it is written back to the app manager's global copy.
     */
    var newTaskData: NewTaskData? = null
    /**
     * Set by refreshData and refreshTaskList and cleared at the end of render or on getTaskDetails
     * failure; while it is true, refreshData does nothing.
     */
    private var isRefreshing = false
    private lateinit var rvNewTasks: RecyclerView
    private lateinit var tvNewTasks: TextView
    private lateinit var tvNewTaskLabel: TextView
    /**
     * Counts groups, not single tasks; it is shown in tvNewTasks, and render closes the screen
     * when it is zero or below.
     */
    var newTasksCount = 0
    private var newTasksAdapter: NewTasksAdapter? = null
    /**
     * When true, performBackAction returns an Intent carrying reasonRefreshHome and
     * refreshExtraLimit as the result.
     */
    private var isRefreshHome = false
    private var reasonRefreshHome: String? = null
    private var refreshExtraLimit = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_task)
        initializeData()
    }

    /**
     * Runs from onCreate and again from onNewIntent, so views are looked up again and the data
     * source is chosen afresh each time.
     */
    private fun initializeData() {
        rvNewTasks = findViewById(R.id.rvNewTasks)
        val linearLayoutManager = LinearLayoutManagerWithSmoothScroller(this)
        linearLayoutManager.isAutoMeasureEnabled = true
        rvNewTasks.layoutManager = linearLayoutManager
        tvNewTasks = findViewById(R.id.tvNewTasks)
        tvNewTaskLabel = findViewById(R.id.tvNewTaskLabel)
        // English joins new_text with the app manager's word for a task; other languages use the
        // fixed new_tasks string. render later swaps in the singular or plural form.
        val label = if (getAppManager().isEnglishLanguage(this)) Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this) else Restring.getString(this, R.string.new_tasks)
        tvNewTaskLabel.text = label
        findViewById<LinearLayout>(R.id.llClose).setOnClickListener(this)
        getAppManager().clearAllTimer()
        if (getAppManager().globalNewTaskData != null) {
            newTaskData = getAppManager().globalNewTaskData
            // Cached data that has no groups is handled like missing data: a fresh request is made
            // with the loader shown.
            if (Utils.isEmpty(newTaskData?.newTasks)) {
                loadTasksFor(true)
            } else {
                // The count is the number of groups; populateData recomputes it after removing
                // expired ones.
                newTasksCount = if (newTaskData != null && newTaskData?.newTasks != null) newTaskData?.newTasks!!.size else 0
                populateData()
            }
        } else {
            loadTasksFor(true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets later reads, such as the is_from_home extra in render,
        // see the new extras.
        setIntent(intent)
        Log.e(TAG, "on New Intent")
        initializeData()
    }

    private fun loadTasksFor(showLoader: Boolean) {
        // The date parameter keeps only the text before the first space of todaysDate, dropping
        // any time part.
        val params: CommonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", DateUtils.getInstance().todaysDate.split(" ".toRegex()).toTypedArray()[0])
                .build()
        // The response is handled by NewTaskActivityTasksCallback, which gets this activity as
        // context and as owner, with showLoader passed in two argument positions.
        RestClient.getApiInterface(this).getNewTasks(params.map).enqueue(NewTaskActivityTasksCallback(this, showLoader, this, showLoader, false))
    }

    /* Drops expired task groups, then splits the remaining tasks into latest and time-sorted lists */
    fun populateData() {
        try {
            timeSortedTasksList.clear()
            latestTaskList.clear()
            if (newTaskData != null) {
                if (!Utils.isEmpty(newTaskData?.newTasks)) {
                    val removeList = ArrayList<List<NewTask>>()
                    var isTimerExpired: Boolean
                    // A whole group is removed if any one of its tasks has expired; for a group of
                    // three where only the second has expired, all three go.
                    for (tasks in newTaskData?.newTasks!!) {
                        isTimerExpired = false
                        for (task in tasks) {
                            // Time left is recomputed by the app manager on each populateData
                            // call, before the expiry flag is read.
                            task.time_left_in_seconds = getAppManager().getTimeLeftInSeconds(task)
                            Log.e(NewTaskActivity::class.java.name, "After Calculation :: " + task.job_id + "  " + task.isTimerExpired)
                            if (task.isTimerExpired) isTimerExpired = task.isTimerExpired
                        }
                        if (isTimerExpired) removeList.add(tasks)
                    }
                    // Groups are collected first and removed after the loop, since removing from
                    // the list while iterating it would throw ConcurrentModificationException.
                    newTaskData?.newTasks!!.removeAll(removeList)
                    newTasksCount = newTaskData?.newTasks!!.size
                    // The pruned data is stored back so later reads of the global data no longer
                    // include expired groups.
                    getAppManager().setGlobalNewTaskData(newTaskData)
                } else newTasksCount = 0
            } else newTasksCount = 0
            if (newTaskData != null) {
                if (!Utils.isEmpty(newTaskData?.newTasks)) {
                    for (index in newTaskData?.newTasks!!.indices) {
                        val linkedTask = newTaskData?.newTasks!![index]
                        for (i in linkedTask.indices) {
                            val task = linkedTask[i]
                            // A single task gets ONLY_TASK, index 0 gets FIRST_TASK and the last
                            // index gets LAST_TASK; in a group of four, tasks at indices 1 and 2
                            // keep whatever status they already had.
                            if (linkedTask.size == 1) {
                                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                            } else {
                                if (i == 0) {
                                    task.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                                } else {
                                    if (i == linkedTask.size - 1) {
                                        task.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                                    }
                                }
                            }
                            // Every member takes the first task's job_id as an Int;
                            // refreshTaskList matches on this value.
                            task.parentJobID = Utils.toInt(linkedTask[0].job_id)
                            // The split is per task, so one group can land partly in each list.
                            if (task.just_now == 1) {
                                latestTaskList.add(linkedTask[i])
                            } else {
                                timeSortedTasksList.add(linkedTask[i])
                            }
                        }
                        rvNewTasks.visibility = View.VISIBLE
                    }
                }
            }
            // 100 ms is the delay render waits before closing, and it is used only when nothing is
            // left to show.
            render(timeSortedTasksList, latestTaskList, 100, false)
        } catch (e: Exception) {
            e.printStackTrace()
            // Null lists count as empty in render, so a parsing failure closes the screen after
            // 100 ms while the snackbar is shown.
            render(null, null, 100, false)
            Utils.snackBar(this, Restring.getString(this, R.string.failed_to_parse_response), window.decorView.findViewById(android.R.id.content), 0)
        }
    }

    /**
     * The count parameter shadows the newTasksCount field and is stored only as refreshExtraLimit.
     */
    fun setRefreshHome(reason: String?, isRefreshHome: Boolean, newTasksCount: Int) {
        this.reasonRefreshHome = reason
        this.refreshExtraLimit = newTasksCount
        this.isRefreshHome = isRefreshHome
    }

    /**
     * Synchronized on the activity, so concurrent calls from callbacks and dialogs cannot
     * interleave their rebuilds of allTaskList.
     */
    @Synchronized
    fun render(timeSortedTasksList: ArrayList<NewTask>?, latestTasksList: ArrayList<NewTask>?, timer: Int, openTaxiTask: Boolean) {
        try {
            Log.e(TAG, "render")
            // Clearing the global newTasks makes a later initializeData fetch again instead of
            // reusing the cache. Only with openTaxiTask and an is_from_home launch does it check
            // for a taxi task; otherwise it closes after timer ms. The rest of render still runs
            // afterwards.
            if (newTasksCount <= 0 || Utils.isEmpty(timeSortedTasksList) && Utils.isEmpty(latestTasksList)) {
                if (getAppManager().globalNewTaskData != null) getAppManager().globalNewTaskData.newTasks = null
                setResult(RESULT_OK)
                rvNewTasks.visibility = View.GONE
                if (openTaxiTask && intent.getBooleanExtra("is_from_home", false)) getTaskDetails() else Handler().postDelayed({ performBackAction() }, timer.toLong())
            }
            // refreshTaskList decrements the count, so it is clamped to zero before display.
            if (newTasksCount < 0) newTasksCount = 0
            tvNewTasks.text = newTasksCount.toString()
            // More than one group gives the plural label; in English that is new_text, the task
            // word and s_word joined.
            if (newTasksCount > 1) {
                val label = if (getAppManager().isEnglishLanguage(this)) {
                    Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word)
                } else {
                    Restring.getString(this, R.string.new_tasks)
                }
                tvNewTaskLabel.text = label
            } else {
                val label = if (getAppManager().isEnglishLanguage(this)) {
                    Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this)
                } else {
                    Restring.getString(this, R.string.new_task)
                }
                tvNewTaskLabel.text = label
            }
            allTaskList.clear()
            // For 2 latest and 3 time-sorted tasks the rows are header, 2 tasks, header, 3 tasks,
            // 7 in all; with only time-sorted tasks there are 3 rows and no header.
            if (!latestTasksList.isNullOrEmpty()) {
                val dummyTask = NewTask()
                dummyTask.isDummyTask = true
                dummyTask.just_now = 1
                allTaskList.add(dummyTask)
                allTaskList.addAll(latestTasksList)
            }
            if (!timeSortedTasksList.isNullOrEmpty()) {
                if (!latestTasksList.isNullOrEmpty()) {
                    val dummyTask = NewTask()
                    dummyTask.isDummyTask = true
                    dummyTask.just_now = 0
                    allTaskList.add(dummyTask)
                }
                allTaskList.addAll(timeSortedTasksList)
            }
            if (allTaskList.isNotEmpty()) {
                rvNewTasks.visibility = View.VISIBLE
                // The adapter is created once and later fed new rows through
                // refreshDataAdapterSet.
                if (newTasksAdapter == null) {
                    newTasksAdapter = NewTasksAdapter(this, allTaskList, newTaskData)
                    rvNewTasks.adapter = newTasksAdapter
                } else {
                    newTasksAdapter?.refreshDataAdapterSet(rvNewTasks, allTaskList, newTaskData)
                }
            } else rvNewTasks.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
            // Any error while rendering hides the list and closes the screen after the given
            // delay.
            rvNewTasks.visibility = View.GONE
            Handler().postDelayed({ performBackAction() }, timer.toLong())
        }
        // Reset on both the normal and the error path, so refreshData can run again.
        isRefreshing = false
    }

    /**
     * Loads all of today's tasks to decide whether a single in-progress taxi task should be handed
     * back to the caller instead of just closing.
     */
    private fun getTaskDetails() {
        val fleetInfo: FleetInfo = AppManager.getInstance().getFleetInfo()
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("user_id", fleetInfo.user_id)
                .add("fleet_id", Utils.toInt(fleetInfo.fleet_id))
                .add("date", DateUtils.getInstance().todaysDate.split(" ".toRegex()).toTypedArray()[0])
                .add("version", "v2")
                .build()
        RestClient.getApiInterface(this).viewTaskForDate(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {
            override fun success(commonResponse: CommonResponse) {
                ProgressDialog.dismiss()
                try {
                    // routed_tasks come first, then data; both lists of groups are flattened into
                    // dayTasks.
                    val data = commonResponse.toResponseModel(FullDayTaskData::class.java) as FullDayTaskData
                    val tasks: MutableList<List<Task>> = ArrayList()
                    val dayTasks: MutableList<Task> = ArrayList()
                    if (data.routed_tasks != null && data.routed_tasks.isNotEmpty()) tasks.addAll(data.routed_tasks)
                    if (data.data != null && data.data.isNotEmpty()) tasks.addAll(data.data)
                    for (taskList in tasks) {
                        dayTasks.addAll(taskList)
                    }
                    // Only an in-progress taxi task that is the day's sole task is returned, as a
                    // Parcelable keyed by the Task class name. The early return skips
                    // performBackAction, so no home-refresh result replaces this one.
                    if (dayTasks.size == 1 && dayTasks[0].isTaxiTask && dayTasks[0].isInProgress) {
                        val bundle = Bundle()
                        bundle.putParcelable(Task::class.java.name, dayTasks[0])
                        val intent = Intent()
                        intent.putExtras(bundle)
                        setResult(RESULT_OK, intent)
                        finish()
                        return
                    }
                    performBackAction()
                } catch (e: Exception) {
                    e.printStackTrace()
                    performBackAction()
                }
            }

            override fun failure(error: APIError<*>) {
                isRefreshing = false
                // On failure the cached global data is dropped so the next open fetches again, and
                // the screen closes.
                AppManager.getInstance().globalNewTaskData = null
                performBackAction()
            }
        })
    }

    override fun onBackPressed() {
        getAppManager().logFirebaseEvent("action_settings_android_back")
        performBackAction()
    }

    fun performBackAction() {
        // The result must be set before finish; the flag and reason are cleared so a second call
        // does not send them again.
        if (isRefreshHome) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("home_refresh", reasonRefreshHome)
            intent.putExtra("task_refresh_extra_limit", refreshExtraLimit)
            setResult(RESULT_OK, intent)
            isRefreshHome = false
            reasonRefreshHome = null
        }
        finish()
        // Adapter countdown timers are stopped and the screen slides down on exit.
        newTasksAdapter?.clearCounterTimers()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.llClose -> {
                performBackAction()
            }
        }
    }

    fun refreshData(showLoader: Boolean) {
        // Only one request at a time: while isRefreshing is true, further calls are ignored until
        // render clears it.
        if (!this.isRefreshing) {
            this.isRefreshing = true
            loadTasksFor(showLoader)
        }
    }

    fun refreshTaskList(jobID: Int, justNow: Int, timer: Int, openTaxiTask: Boolean) {
        try {
            Log.e(TAG, "Refresh Tasklist")
            // Removal uses parentJobID, so every task of the group that jobID heads is removed
            // from both lists, as just_now may split a group between them.
            run {
                val tempNewList: MutableList<NewTask> = ArrayList()
                for (task in latestTaskList) {
                    if (task.parentJobID != jobID) {
                        tempNewList.add(task)
                    }
                }
                latestTaskList.clear()
                if (tempNewList.size > 0) {
                    latestTaskList.addAll(tempNewList)
                }
            }
            run {
                val tempNewList: MutableList<NewTask> = ArrayList()
                for (task in timeSortedTasksList) {
                    if (task.parentJobID != jobID) {
                        tempNewList.add(task)
                    }
                }
                timeSortedTasksList.clear()
                if (tempNewList.size > 0) {
                    timeSortedTasksList.addAll(tempNewList)
                }
            }
            // This decrement only matters when newTaskData is null or empty; otherwise the count
            // is recomputed from the remaining groups below.
            newTasksCount--
            var removeGroup: List<NewTask>? = null
            if (newTaskData != null) {
                if (!Utils.isEmpty(newTaskData?.newTasks)) {
                    // A group matches when any member's job_id equals jobID as text, ignoring
                    // case; break leaves only the inner loop, so a later matching group replaces
                    // an earlier one.
                    for (tasks in newTaskData?.newTasks!!) {
                        for (i in tasks.indices) {
                            if (tasks[i].job_id.equals(jobID.toString(), ignoreCase = true)) {
                                removeGroup = tasks
                                break
                            }
                        }
                    }
                    if (removeGroup != null) {
                        newTaskData?.newTasks!!.remove(removeGroup)
                        // The shortened data is written back to the global copy that
                        // initializeData and onTaskStatusChanged read.
                        getAppManager().setGlobalNewTaskData(newTaskData)
                    }
                    newTasksCount = newTaskData?.newTasks!!.size
                }
            }
            // Set before render, which clears it, so refreshData calls made in between are
            // ignored.
            isRefreshing = true
            if (newTasksCount < 0) newTasksCount = 0
            tvNewTasks.text = newTasksCount.toString()
            render(timeSortedTasksList, latestTaskList, timer, openTaxiTask)
        } catch (e: Exception) {
            e.printStackTrace()
            // Even after an error, the lists as they stand are rendered, so the screen can still
            // close when they are empty.
            isRefreshing = true
            render(timeSortedTasksList, latestTaskList, timer, openTaxiTask)
        }
    }

    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        // Purposes 1 and 2 rebuild from the cached global data when it exists; any other purpose,
        // or a missing cache, fetches again without the loader.
        if (purpose != 1 && purpose != 2) {
            refreshData(false)
        } else {
            Log.e(TAG, "onTaskStatusChanged")
            if (getAppManager().globalNewTaskData != null) {
                newTaskData = getAppManager().globalNewTaskData
                newTasksCount = if (newTaskData != null && newTaskData?.newTasks != null) newTaskData?.newTasks!!.size else 0
                populateData()
            } else {
                refreshData(false)
            }
        }
    }

    companion object {
        private val TAG = NewTaskActivity::class.java.name
    }
}
