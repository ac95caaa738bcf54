/*
 * Declares the backend's endpoints for Retrofit, which turns each method into a POST to its path,
 * resolved against the base URL that RestClient sets. Most methods send their map as URL-encoded
 * form fields, the multipart ones send it as request parts, and the offline upload sends one JSON
 * body. All but two answers decode with Gson into CommonResponse, whose status ResponseResolver
 * reads to choose success or failure; the extras and capacity calls decode into their own models.
 * Each returned Call can run only once, through enqueue or execute.
 */
package com.obvalin.retrofit2;

import com.google.gson.JsonObject;
import com.obvalin.model.CapacityResponse;
import com.obvalin.model.Extras;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The backend's calls.
 */
public interface ApiInterface {

    /**
     * Every form endpoint sends each map entry as one field; a map built with CommonParams already
     * has its null values dropped and every value as text, and a key added twice keeps only the
     * last value.
     */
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
    @POST("fleet/signup")
    Call<CommonResponse> fleetSignUp(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/teams_on_signup")
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/submit_signup_template")
    Call<CommonResponse> submitSignUpTemplate(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/acknowledge_signup_verification")
    Call<CommonResponse> acknowledgeSignupVerification(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/verify_otp")
    Call<CommonResponse> verifyOtp(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/resend_otp")
    Call<CommonResponse> resendOtp(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/forgot_password")
    Call<CommonResponse> forgotPassword(@FieldMap Map<String, String> map);

    /**
     * Its path has no fleet or task prefix, so it resolves directly under the base URL.
     */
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
    @POST("task/agent_change_status")
    Call<CommonResponse> agentChangeJobStatus(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/view_via_id")
    Call<CommonResponse> viewTaskViaId(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/verify_otp")
    Call<CommonResponse> verifyTaskOtp(@FieldMap Map<String, String> map);

    /**
     * Multipart endpoints take a map such as MultipartParams builds: text parts, plus file parts
     * whose keys carry the file name.
     */
    @Multipart
    @POST("task/add_details")
    Call<CommonResponse> addTaskDetails(@PartMap Map<String, RequestBody> map);

    @Multipart
    @POST("task/update_details")
    Call<CommonResponse> updateTaskDetail(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("task/export_pdf")
    Call<CommonResponse> exportJobPdf(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/related")
    Call<CommonResponse> getRelatedTask(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/mask_call")
    Call<CommonResponse> makeMaskCall(@FieldMap Map<String, String> map);

    /**
     * Decodes into Extras rather than CommonResponse, so ResponseResolver finds no status in a
     * successful body and passes any non-null body to success; an error body is still parsed there
     * as a CommonResponse.
     */
    @FormUrlEncoded
    @POST("task/extras")
    Call<Extras> getExtras(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/update_location")
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/delete_details")
    Call<CommonResponse> deleteTaskDetail(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/update_custom_fields")
    Call<CommonResponse> updateCustomFields(@FieldMap Map<String, String> map);

    /**
     * Sends the JsonObject itself as the request body, written by the Gson converter, rather than
     * as form fields.
     */
    @POST("task/offline_data")
    Call<CommonResponse> updateOfflineData(@Body JsonObject body);

    /**
     * Like the task detail calls, sends parts rather than fields, so the map's values must already
     * be RequestBody parts.
     */
    @Multipart
    @POST("task/update_custom_field_file")
    Call<CommonResponse> updateCustomFieldForFile(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("task/edit")
    Call<CommonResponse> editTask(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/update_table_fields")
    Call<CommonResponse> updateTableFields(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/view_for_date")
    Call<CommonResponse> viewTaskForDate(@FieldMap Map<String, String> map);

    /**
     * Like getExtras, decodes into its own model, so any server status inside a successful body is
     * not checked.
     */
    @FormUrlEncoded
    @POST("fleet/capacity")
    Call<CapacityResponse> getFleetCapacity(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/notifications")
    Call<CommonResponse> getNotifications(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/availability")
    Call<CommonResponse> getAvailability(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/update_availability")
    Call<CommonResponse> updateAvailability(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/register_paytm_account")
    Call<CommonResponse> registerPaytmAccount(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/stripe_details")
    Call<CommonResponse> updateStripeDetails(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/weekly_job_report")
    Call<CommonResponse> getWeeklyJobReport(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/wallet")
    Call<CommonResponse> getAgentWalletData(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/view_tasks_for_month")
    Call<CommonResponse> viewTasksForMonth(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/incentives")
    Call<CommonResponse> getIncentiveData(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet/heat_map")
    Call<CommonResponse> getJobsLatLngForHeatMap(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("task/created")
    Call<CommonResponse> getCreatedTasks(@FieldMap Map<String, String> map);

    @Multipart
    @POST("fleet/update_profile_image")
    Call<CommonResponse> updateProfileImage(@PartMap Map<String, RequestBody> map);
}
