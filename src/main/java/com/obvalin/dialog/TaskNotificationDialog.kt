package com.obvalin.dialog

import android.os.Bundle

/**
 * The dialog of a task push; screens showing offered tasks hear when it changes a task's status.
 */
class TaskNotificationDialog {

    interface Listener {
        fun onTaskStatusChanged(purpose: Int, backpack: Bundle?)
    }
}
