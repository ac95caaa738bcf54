/*
 * Handles the reply to uploading the signature optional field. Each callback first calls
 * decreaseHitCount with the request's uniqueId. Success stores the server's inserted id on the
 * activity, adds the signature with it and hides the signature progress. Failure either caches the
 * signature, or hides the progress and image views and makes the image clickable again; a body
 * that marks the job as removed then goes to onTaskDeleted.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log

internal class SignatureOptionalFieldResolver(
    private val taskDetailsActivity: TaskDetailsActivity,
    private val uniqueId: String,
    activity: Activity?,
    isProgressShowing: Boolean?,
    isErrorDialogueShowing: Boolean?
) : ResponseResolver<CommonResponse>(activity, isProgressShowing, isErrorDialogueShowing) {

    override fun success(commonResponse: CommonResponse) {
        // The count is lowered before the response is parsed, so an exception from the parse below
        // does not leave it raised.
        taskDetailsActivity.decreaseHitCount(uniqueId)
        val universalPojo: UniversalPojo = commonResponse.toResponseModel(UniversalPojo::class.java)!!
        taskDetailsActivity.signatureInsertedId = universalPojo.insertedID
        Log.e(
            "Signature Inserted Id",
            taskDetailsActivity.signatureInsertedId.toString() + ""
        )
        taskDetailsActivity.addSignature(taskDetailsActivity.signatureInsertedId)
        taskDetailsActivity.itemAdded("signature_image_added")
        taskDetailsActivity.appManager.currentTask = taskDetailsActivity.currentTask
        taskDetailsActivity.reloadRelatedTask = true
        taskDetailsActivity.rlSignatureProgress!!.visibility = View.GONE
    }

    override fun failure(error: APIError<*>) {
        taskDetailsActivity.decreaseHitCount(uniqueId)
        if (taskDetailsActivity.appManager.isCachingRequiredForTask(
                taskDetailsActivity, error.statusCode
            )
        ) {
            // On the cached path the progress and image views keep their current state.
            taskDetailsActivity.cacheSignatureOptionalField()
        } else {
            taskDetailsActivity.rlSignatureProgress!!.visibility = View.GONE
            taskDetailsActivity.rlSignatureImage!!.visibility = View.GONE
            taskDetailsActivity.rlSignatureImage!!.isClickable = true
        }
        val universalPojo = error.toResponseModel(UniversalPojo::class.java)
        if (null != universalPojo && universalPojo.isJobRemoved) {
            taskDetailsActivity.onTaskDeleted(error.message)
        }
    }
}
