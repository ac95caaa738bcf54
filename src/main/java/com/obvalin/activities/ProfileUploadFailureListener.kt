package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.OptionsDialog

/**
 * Retries a failed profile picture upload with the same picture; cancelling leaves it.
 */
class ProfileUploadFailureListener internal constructor(private val resolver: ProfilePicUploadResolver) : OptionsDialog.Listener {
    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        resolver.profileActivity.uploadProfilePic(resolver.userImage)
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
    }
}
