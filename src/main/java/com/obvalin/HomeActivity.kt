/*
 * Shows one day of the agent's tasks. The day is held in selectedDate, and it moves with the
 * arrows or with a date that a returning screen hands back. refreshData asks the server for that
 * day, or on a failure that calls for it reads the device copy. It passes the groups to
 * showTaskGroups, which marks each task's place, flattens the groups into tasksList and hands a
 * new list to the adapter. Every screen opened here is started for a result. Coming back reloads
 * the day unless a new task is handed back.
 */
package com.obvalin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.activities.AgentWalletActivity
import com.obvalin.activities.CapacityActivity
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.activities.DynamicSideMenuWebView
import com.obvalin.activities.EarningsActivity
import com.obvalin.activities.HeatMapActivity
import com.obvalin.activities.IncentiveActivity
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.adapter.TasksAsListAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.model.Filters
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The agent's tasks for a chosen day, the offered tasks, and the menu that leads to every other
 * screen.
 */
class HomeActivity : BaseActivity(), View.OnClickListener {
    /**
     * The shown day. changeDate and onActivityResult change it in place, and refreshData reads it
     * for both the header and the request.
     */
    private val selectedDate: Calendar = Calendar.getInstance()
    /**
     * Groups in the order they were last shown, with routed ones first when they came from the
     * server. showTaskGroups replaces them whole, and getParentTaskList reads them.
     */
    private val taskGroups = ArrayList<List<Task>>()
    private val tasksList = ArrayList<Task>()
    private lateinit var tasksAdapter: TasksAsListAdapter
    private lateinit var tvDate: TextView
    private lateinit var tvNoTasks: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        tvDate = findViewById(R.id.tvDate)
        tvNoTasks = findViewById(R.id.tvNoTasks)
        val rvTasks = findViewById<RecyclerView>(R.id.rvTasks)
        rvTasks.layoutManager = LinearLayoutManager(this)
        tasksAdapter = TasksAsListAdapter(this, ArrayList(), false)
        rvTasks.adapter = tasksAdapter
        Utils.setOnClickListener(this, findViewById(R.id.ivPreviousDate), findViewById(R.id.ivNextDate),
            findViewById(R.id.tvNewTasks), findViewById(R.id.ivMenu))
        refreshData()
    }

    fun getFilter(): Filters? = Dependencies.getFilters(this)

    /**
     * The group of linked tasks that holds the task.
     */
    fun getParentTaskList(task: Task): ArrayList<Task> {
        // Returns a new list of the first group holding a task with the same job_id, so the caller
        // cannot change taskGroups through it. No match gives an empty list.
        for (group in taskGroups) {
            if (group.any { it.job_id == task.job_id }) return ArrayList(group)
        }
        return ArrayList()
    }

    /**
     * Loads the tasks of the chosen day: routed groups first, then the others, each task marked
     * with its place in its group. With the fleet's caching on, the day is kept on the device
     * (unless offline work on it waits to be sent), and offline the kept day is listed.
     */
    fun refreshData() {
        // The header uses the fleet's date format, while the request and the device copy always
        // use yyyy-MM-dd. Both come from the same Calendar, so they differ in look but never in
        // day.
        tvDate.text = SimpleDateFormat(Dependencies.getDateFormat(this), Locale.ENGLISH).format(selectedDate.time)
        val fleetInfo = appManager.getFleetInfo(this)
        // This string is also the key the day is saved under and read back by in failure.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(selectedDate.time)
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("user_id", fleetInfo.user_id)
            .add("fleet_id", Utils.toInt(fleetInfo.fleet_id))
            .add("date", date)
            .add("version", "v2")
            .build()
        RestClient.getApiInterface(this).viewTaskForDate(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val data = commonResponse.toResponseModel(FullDayTaskData::class.java)
                val groups = ArrayList<List<Task>>()
                // Either part may be missing and is then skipped. When both are missing, the empty
                // message shows.
                data.routed_tasks?.let { groups.addAll(it) }
                data.data?.let { groups.addAll(it) }
                showTaskGroups(groups)
                // By now tasksList is the flattened result of showTaskGroups, so the saved copy
                // holds the tasks in shown order, which the failure branch relies on.
                if (appManager.isCachingEnable(this@HomeActivity) && !RealmOperations.isPending(this@HomeActivity))
                    RealmOperations.saveTaskInDb(this@HomeActivity, ArrayList(tasksList), date)
            }

            override fun failure(error: APIError<*>) {
                if (appManager.isCachingRequiredForTask(this@HomeActivity, error.statusCode)) {
                    // The kept tasks come in the order they were listed, so a group's key first
                    // appears where the group stood.
                    val groups = LinkedHashMap<String, ArrayList<Task>>()
                    // The key is "route " plus route_id when the task has one, else its
                    // pickupDeliveryRelationship, else its job_id. The prefix keeps a route apart
                    // from a relationship or id with the same text. For example, tasks A and B on
                    // route 7, C with relationship x and D with neither but job_id 12 give [A, B],
                    // [C], [D].
                    for (task in RealmOperations.getTasksViaDate(this@HomeActivity, date))
                        groups.getOrPut(if (Utils.hasData(task.route_id)) "route " + task.route_id
                        else task.pickupDeliveryRelationship ?: task.job_id) { ArrayList() }.add(task)
                    showTaskGroups(ArrayList(groups.values))
                } else {
                    // With no device copy to use, the list is emptied so the empty message shows.
                    tasksList.clear()
                    showTasks()
                }
            }
        })
    }

    private fun showTaskGroups(groups: List<List<Task>>) {
        taskGroups.clear()
        taskGroups.addAll(groups)
        appManager.setTaskGroups(ArrayList(taskGroups))
        tasksList.clear()
        for (group in taskGroups) {
            for (i in group.indices) {
                // Sets each task's place on the Task objects themselves. A group of three gives
                // FIRST, NONE, LAST; a group of two gives FIRST, LAST; a lone task gives ONLY.
                group[i].linkedLineStatus = when {
                    group.size == 1 -> Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                    i == 0 -> Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                    i == group.size - 1 -> Constants.TASK_LINKING_STATUS.LAST_TASK.status
                    else -> Constants.TASK_LINKING_STATUS.NONE.status
                }
                tasksList.add(group[i])
            }
        }
        showTasks()
    }

    private fun showTasks() {
        tasksAdapter.refreshAdapterDataSet(ArrayList(tasksList), false)
        tvNoTasks.visibility = if (tasksList.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivPreviousDate -> changeDate(-1)
            R.id.ivNextDate -> changeDate(1)
            R.id.tvNewTasks -> {
                val bundle = Bundle()
                // The new tasks screen is told it was opened from here. A task it hands back is
                // routed in onActivityResult.
                bundle.putBoolean("is_from_home", true)
                Transition.transitForResult(this, NewTaskActivity::class.java, REQUEST_NEW_TASKS, bundle)
            }
            R.id.ivMenu -> showMenu(v)
        }
    }

    private fun changeDate(days: Int) {
        // Calendar.add carries over into month and year, so stepping past the last day of a month
        // lands on the first of the next.
        selectedDate.add(Calendar.DAY_OF_MONTH, days)
        refreshData()
    }

    private fun showMenu(anchor: View) {
        val popupMenu = PopupMenu(this, anchor)
        popupMenu.inflate(R.menu.menu_home)
        val sideMenu = appManager.getFleetInfo(this).side_menu ?: ArrayList()
        // Each side menu entry gets its index as item id. The else branch below uses that id to
        // read the entry's title and url back.
        for (i in sideMenu.indices) popupMenu.menu.add(0, i, 0, sideMenu[i].title)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menuEarnings -> openScreen(EarningsActivity::class.java, null)
                R.id.menuWallet -> openScreen(AgentWalletActivity::class.java, null)
                R.id.menuIncentives -> openScreen(IncentiveActivity::class.java, null)
                R.id.menuHeatMap -> openScreen(HeatMapActivity::class.java, null)
                R.id.menuCapacity -> openScreen(CapacityActivity::class.java, null)
                R.id.menuSchedule -> openScreen(ScheduleActivity::class.java, null)
                R.id.menuNotifications -> openScreen(NotificationsActivity::class.java, null)
                R.id.menuCreatedTasks -> openScreen(CreateTaskActivity::class.java, null)
                R.id.menuProfile -> openScreen(ProfileActivity::class.java, null)
                R.id.menuLogout -> logout()
                else -> {
                    val bundle = Bundle()
                    bundle.putString("header_webview", sideMenu[item.itemId].title)
                    bundle.putString("url_webview", sideMenu[item.itemId].url)
                    openScreen(DynamicSideMenuWebView::class.java, bundle)
                }
            }
            true
        }
        popupMenu.show()
    }

    private fun openScreen(screen: Class<*>, bundle: Bundle?) {
        // Every menu screen uses REQUEST_MENU, so any result from it falls through to the reload
        // in onActivityResult.
        Transition.transitForResult(this, screen, REQUEST_MENU, bundle)
    }

    /**
     * Work kept offline is sent first: logout waits while it is pending, and goes on once it has
     * been sent.
     */
    private fun logout() {
        if (appManager.isCachingEnable(this) && RealmOperations.isPending(this)) {
            // Logout does not go ahead in this call either way. Online, the pending work is synced
            // with the "logout" tag; offline, only a message is shown.
            if (NetworkUtils.isDeviceOnline(this)) RealmOperations.syncPendingTask(this, false, "logout")
            else Utils.snackBar(this, Restring.getString(this, R.string.sync_before_logout_text))
            return
        }
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build()
        RestClient.getApiInterface(this).fleetLogout(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // The session ends only on success. Failure does nothing here, so the agent stays
                // signed in.
                appManager.invalidateSession(this@HomeActivity, false)
            }

            override fun failure(error: APIError<*>) {}
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val task = data?.getParcelableExtra<Task>(Task::class.java.name)
        // A task handed back by the new tasks screen goes straight on to TaxiActivity under the
        // same key, and the day is not reloaded.
        if (requestCode == REQUEST_NEW_TASKS && task != null) {
            val bundle = Bundle()
            bundle.putParcelable(Task::class.java.name, task)
            Transition.transitForResult(this, TaxiActivity::class.java, 552, bundle)
            return
        }
        // Any other result, whatever its code, may carry a yyyy-MM-dd date to jump to. The day is
        // then reloaded, with or without one.
        data?.getStringExtra("selected_date")?.let {
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(it)?.let { date -> selectedDate.time = date }
        }
        refreshData()
    }

    /**
     * 601 tags the menu screens and 602 the new tasks screen. Only 602 is told apart in
     * onActivityResult.
     */
    companion object {
        private const val REQUEST_MENU = 601
        private const val REQUEST_NEW_TASKS = 602
    }
}
