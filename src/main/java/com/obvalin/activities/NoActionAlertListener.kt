/*
 * An alert listener whose post-alert action does nothing, for alerts that need no follow-up.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.AlertDialog

class NoActionAlertListener() : AlertDialog.Listener {
    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {}
}
