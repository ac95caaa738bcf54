package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.appdata.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API client for the server that Config chooses; answers are delivered on the main
 * thread.
 */
public class RestClient {
    private static ApiInterface apiInterface;
    private static String baseUrl;

    public static ApiInterface getApiInterface(Context context) {
        String serverUrl = Config.getServerUrl(context);
        if (apiInterface == null || !serverUrl.equals(baseUrl)) {
            Handler handler = new Handler(Looper.getMainLooper());
            apiInterface = new Retrofit.Builder()
                    .baseUrl(serverUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(handler::post)
                    .build()
                    .create(ApiInterface.class);
            baseUrl = serverUrl;
        }
        return apiInterface;
    }
}
