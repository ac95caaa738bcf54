package com.obvalin.retrofit2;

import com.google.gson.JsonObject;
import com.obvalin.utility.apis.model.BaseModel;
import com.obvalin.utility.placeapi.model.AutoComplete;
import com.obvalin.utility.placeapi.model.Predictions;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The maps API: routes between points, places that match a text with their details, and the
 * address at a point.
 */
public interface JungleMapsApi {

    @FormUrlEncoded
    @POST("maps/directions")
    Call<JsonObject> getJungleMapsDirections(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("maps/search")
    Call<AutoComplete> getAddressFromJunglePlaceApi(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("maps/place_details")
    Call<Predictions> getPlaceDetailsFromPlaceID(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("maps/search_reverse")
    Call<BaseModel> getJungleMapsSearchReverse(@FieldMap Map<String, String> map);
}
