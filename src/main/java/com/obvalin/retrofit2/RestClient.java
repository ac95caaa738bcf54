package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.appdata.Config;
import com.obvalin.structure.BaseApplication;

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

    /**
     * The maps API, served with the backend that Config chooses.
     */
    public static JungleMapsApi getJungleMapsApi() {
        BaseApplication context = BaseApplication.get();
        return new Retrofit.Builder()
                .baseUrl(Config.getServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(JungleMapsApi.class);
    }

    /**
     * The same server, for the location uploads that run off the main thread.
     */
    public static ApiInterface getApiInterfaceForLocationUpdate(Context context) {
        return getApiInterface(context);
    }
}
