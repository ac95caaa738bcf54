/*
 * Handles the reply to replacing a signature that was already uploaded. Each callback first calls
 * decreaseHitCount with the request's uniqueId. Success stores the new inserted id, updates the
 * signature and saves the current task to Realm if it is stored. Failure caches the update when
 * the task needs caching.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

internal class UpdateSignatureOptionalFieldResolver(
    private val taskDetailsActivity: TaskDetailsActivity,
    private val uniqueId: String,
    activity: Activity?,
    isProgressShowing: Boolean?,
    isErrorDialogueShowing: Boolean?
) : ResponseResolver<CommonResponse>(activity, isProgressShowing, isErrorDialogueShowing) {

    override fun success(commonResponse: CommonResponse) {
        taskDetailsActivity.decreaseHitCount(uniqueId)
        val universalPojo: UniversalPojo = commonResponse.toResponseModel(UniversalPojo::class.java)!!
        taskDetailsActivity.signatureInsertedId = universalPojo.insertedID
        taskDetailsActivity.updateSignature(taskDetailsActivity.signatureInsertedId)
        taskDetailsActivity.itemAdded("signature_image_updated")
        taskDetailsActivity.appManager.currentTask = taskDetailsActivity.currentTask
        RealmOperations.updateTaskIfExist(taskDetailsActivity, taskDetailsActivity.currentTask)
    }

    override fun failure(error: APIError<*>) {
        taskDetailsActivity.decreaseHitCount(uniqueId)
        if (taskDetailsActivity.appManager.isCachingRequiredForTask(
                taskDetailsActivity, error.statusCode
            )
        ) {
            taskDetailsActivity.cacheUpdateSignatureOptionalField()
        }
        // These resets run after every failure, cached or not: the image is enabled again, and the
        // progress and image views are hidden.
        taskDetailsActivity.rlSignatureImage!!.isEnabled = true
        taskDetailsActivity.rlSignatureProgress!!.visibility = View.GONE
        taskDetailsActivity.rlSignatureImage!!.visibility = View.GONE
    }
}
