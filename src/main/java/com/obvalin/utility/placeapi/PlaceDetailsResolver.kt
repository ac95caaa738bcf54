package com.obvalin.utility.placeapi

import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.placeapi.model.Predictions

/**
 * The details of a picked place: its position completes the prediction, which the search then
 * returns to its caller.
 */
class PlaceDetailsResolver(
    activity: PlaceSearchActivity,
    private val prediction: Predictions,
    private val placeSearchActivity: PlaceSearchActivity,
    showLoading: Boolean,
    showError: Boolean
) : ResponseResolver<Predictions>(activity, showLoading, showError) {

    override fun success(details: Predictions) {
        prediction.location = details.location
        placeSearchActivity.onSearchPicked(prediction)
    }

    override fun failure(error: APIError<*>) {
        placeSearchActivity.llSearch.visibility = android.view.View.INVISIBLE
    }
}
