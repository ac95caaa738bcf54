package com.obvalin.retrofit2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The backend's calls.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("fleet/login")
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/access_token_login")
    Call<CommonResponse> fleetAccessTokenLogin(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/logout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/forgot_password")
    Call<CommonResponse> forgotPassword(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("get_translations")
    Call<CommonResponse> getTranslations(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/update_consent")
    Call<CommonResponse> updateFleetConsent(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/new_tasks")
    Call<CommonResponse> getNewTasks(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/change_status")
    Call<CommonResponse> changeJobStatus(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/view_for_date")
    Call<CommonResponse> viewTaskForDate(@FieldMap Map<String, String> map);
}
