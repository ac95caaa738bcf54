package com.obvalin.retrofit2;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The maps API: routes between points.
 */
public interface JungleMapsApi {

    @FormUrlEncoded
    @POST("maps/directions")
    Call<JsonObject> getJungleMapsDirections(@FieldMap Map<String, String> map);
}
