package com.obvalin.activities

import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity

class RelatedTaskActivity : BaseActivity() {
    private val parentTaskList = ArrayList<Task>()

    fun getParentTaskList(): ArrayList<Task> = parentTaskList

    fun showTaskDetails(isTaskEditable: Boolean, jobId: String) {
    }
}
