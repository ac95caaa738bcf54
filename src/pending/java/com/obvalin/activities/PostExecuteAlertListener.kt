package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.AlertDialog

/**
 * No-op alert listener for alerts that need no follow-up action.
 */
internal class PostExecuteAlertListener : AlertDialog.Listener {

    override fun performPostAlertAction(purpose: Int, backPack: Bundle?) {

    }
}
