package com.obvalin.activities

/**
 * Shows the notice that another task is in progress on the task screen's UI thread.
 */
internal class ShowDisableSnackbarRunnable(val activity: TaskDetailsActivity) : Runnable {
    override fun run() {
        activity.runOnUiThread(DisableSnackbarRunnable(this))
    }
}
