/*
 * Adapts a Retrofit callback so that each request ends in one call to success or failure. The
 * status is read from the body when it is a CommonResponse, or else from the error body parsed as
 * one. A successful body of another type goes to success as it is. Every failure passes through
 * fail, which may show its message first.
 */
package com.obvalin.retrofit2;

import android.app.Activity;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.Utils;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a server answer into success or failure, with a loader while the request runs and the
 * error shown when asked for. A deleted task and an incomplete pickup come to success, where the
 * callers tell them apart.
 */
public abstract class ResponseResolver<T> implements Callback<T> {
    private final Activity activity;
    private final boolean showLoading;
    private final boolean showError;

    public ResponseResolver(Activity activity) {
        this(activity, false, true);
    }

    public ResponseResolver(Activity activity, Boolean showLoading) {
        this(activity, showLoading, true);
    }

    public ResponseResolver(Activity activity, Boolean showLoading, Boolean showError) {
        this.activity = activity;
        this.showLoading = Boolean.TRUE.equals(showLoading);
        this.showError = Boolean.TRUE.equals(showError);
        // The loader opens as soon as the resolver is built, so build it when the call is
        // enqueued; both response paths dismiss it when showLoading is set. A null flag counts as
        // false.
        if (this.showLoading && activity != null)
            ProgressDialog.show(activity);
    }

    public abstract void success(@NotNull T t);

    public abstract void failure(APIError<?> error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (showLoading)
            ProgressDialog.dismiss();
        CommonResponse commonResponse = null;
        try {
            // The error body is a stream that can be read only once; when it is empty, not valid
            // JSON, or parsing throws, the status is treated as unknown.
            if (response.body() instanceof CommonResponse)
                commonResponse = (CommonResponse) response.body();
            else if (response.errorBody() != null)
                commonResponse = new Gson().fromJson(response.errorBody().charStream(), CommonResponse.class);
        } catch (Exception e) {
            commonResponse = null;
        }
        if (commonResponse == null) {
            // Without a status, only a successful response that has a body succeeds; any other
            // response fails with its HTTP code and a generic message.
            if (response.isSuccessful() && response.body() != null)
                success(response.body());
            else
                fail(new APIError<>(response.code(), Restring.getString(activity, R.string.some_error_occurred)));
        } else if (commonResponse.getStatus() == Codes.StatusCode.ACTION_COMPLETE.getStatusCode()
                || commonResponse.getStatus() == Codes.StatusCode.TASK_DELETED.getStatusCode()
                || commonResponse.getStatus() == Codes.StatusCode.PICK_UP_INCOMPLETE.getStatusCode()) {
            // All three statuses reach success with the raw body, so a caller that needs to tell
            // them apart compares the status itself.
            success(response.body());
        } else {
            fail(new APIError<>(commonResponse.getStatus(), commonResponse.getMessage(), commonResponse.getJsonData()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (showLoading)
            ProgressDialog.dismiss();
        // Every thrown error, not only a lost connection, is reported with the network error code.
        fail(new APIError<>(Codes.StatusCode.NETWORK_ERROR.getStatusCode(), Restring.getString(activity, R.string.not_connected_to_internet_text)));
    }

    private void fail(APIError<?> error) {
        // The snackbar needs an activity; failure is called either way.
        if (showError && activity != null)
            Utils.snackBar(activity, error.getMessage());
        failure(error);
    }
}
