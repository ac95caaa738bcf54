/*
 * Handles the outcome of a profile image upload for a ProfileActivity, and in both outcomes clears
 * the activity's updating flag and hides its spinner. On success it stores the returned fleet
 * image in the activity's fleetInfo and sets is_face_profile_image to 1. If face authentication is
 * enabled, it also saves the bytes of the local file at userImage through Dependencies. On failure
 * it shows a retry/cancel OptionsDialog whose listener is given this resolver.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.amazonaws.util.IOUtils
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import java.io.File
import java.io.FileInputStream

class ProfilePicUploadResolver(internal val profileActivity: ProfileActivity,
                               internal val userImage: String, activity: Activity?, showProgress: Boolean?, cancellable: Boolean?) : ResponseResolver<CommonResponse>(activity, showProgress, cancellable) {
    override fun success(commonResponse: CommonResponse) {
        profileActivity.isProfileUpdating = false
        profileActivity.loadingSpinner.visibility = View.GONE

        // The parsed model and fleetInfo are both unwrapped with !!, so a null here throws after
        // the spinner is already hidden.
        val universalPojo: UniversalPojo = commonResponse.toResponseModel(UniversalPojo::class.java)!!
        profileActivity.fleetInfo!!.fleet_image = universalPojo.fleetImage
        profileActivity.fleetInfo!!.is_face_profile_image = 1
        val fleetDetail = Dependencies.getFleetInfo(profileActivity)
        if (fleetDetail.isFaceAuthenticationEnabled)
            try {
                // use closes the stream even if reading fails. Any exception is only printed, and
                // the upload still counts as a success.
                Dependencies.saveUserProfileImage(FileInputStream(File(userImage)).use { IOUtils.toByteArray(it) })
            } catch (e: Exception) {
                e.printStackTrace()
            }

    }

    override fun failure(error: APIError<*>) {
        profileActivity.isProfileUpdating = false
        profileActivity.loadingSpinner.visibility = View.GONE

        OptionsDialog.Builder(profileActivity)
                .message(Restring.getString(profileActivity, R.string.failed_to_save_profile_text) + error.message)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(ProfileUploadFailureListener(this))
                .build().show()
    }

}
