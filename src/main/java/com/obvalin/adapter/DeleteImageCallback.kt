package com.obvalin.adapter

import android.app.Activity
import com.obvalin.model.AddImageItem
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Response handler for deleting a task image: the strip redraws without it once the backend has
 * deleted it.
 */
internal class DeleteImageCallback(
    private val adapter: AddedImagesAdapter,
    private val deletedImageItem: AddImageItem,
    activity: Activity?,
    isProgressShowing: Boolean?,
    isErrorDialogueShowing: Boolean?
) : ResponseResolver<CommonResponse>(activity, isProgressShowing, isErrorDialogueShowing) {

    override fun success(commonResponse: CommonResponse) {
        adapter.notifyDataSetChanged()
    }

    override fun failure(error: APIError<*>) {
    }
}
