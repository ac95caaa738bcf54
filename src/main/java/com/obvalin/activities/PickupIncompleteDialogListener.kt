/*
 * Handles the buttons of the pick-up-incomplete dialog that ChangeTaskStatusResolver opens: the
 * positive one loads the job by its id, and the negative one hides the loader and resets the
 * sliders.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.OptionsDialog

internal class PickupIncompleteDialogListener(
    private val resolver: ChangeTaskStatusResolver,
    private val jobId: String
) : OptionsDialog.Listener {

    override fun performPositiveAction(purpose: Int, backPack: Bundle?) {
        resolver.taskDetailsActivity.getTaskById(jobId)
    }

    override fun performNegativeAction(purpose: Int, backPack: Bundle?) {
        resolver.taskDetailsActivity.showLoading(false)
        resolver.taskDetailsActivity.resetSliders()
    }
}
