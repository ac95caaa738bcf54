/*
 * Asks the server's directions endpoint for the route from source to destination and turns the
 * returned points into a blue PolylineOptions. The request runs through Retrofit's enqueue, so the
 * answer reaches the ApiCallBack later, on Retrofit's callback thread. One shared instance comes
 * from getInstance.
 */
package com.obvalin.utility.apis

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.JsonObject
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The route between two points from the maps API, as a line to draw on the map.
 */
class GAPIDirections private constructor() {

    fun getPolyLineOptionsFromDirection(context: Context, source: LatLng, destination: LatLng, callBack: ApiCallBack<PolylineOptions>) {
        val params = CommonParams.Builder()
            .add("origin", "${source.latitude},${source.longitude}")
            .add("destination", "${destination.latitude},${destination.longitude}")
            .build()
        RestClient.getJungleMapsApi().getJungleMapsDirections(params.map).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A missing body, data object or points array counts as a failure and is reported
                // with the HTTP status message.
                val points = response.body()?.getAsJsonObject("data")?.getAsJsonArray("points")
                if (points == null) {
                    callBack.onFailure(response.message())
                    return
                }
                val polylineOptions = PolylineOptions().color(Color.BLUE).width(8f)
                // Each point is a two-element array read as latitude, then longitude.
                for (point in points) polylineOptions.add(LatLng(point.asJsonArray[0].asDouble, point.asJsonArray[1].asDouble))
                callBack.onDataObtained(polylineOptions)
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                callBack.onFailure(t.message)
            }
        })
    }

    companion object {
        private val instance = GAPIDirections()

        fun getInstance(): GAPIDirections = instance
    }
}
