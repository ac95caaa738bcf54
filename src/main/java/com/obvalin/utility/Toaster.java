package com.obvalin.utility;

import android.widget.Toast;

import com.obvalin.BuildConfig;
import com.obvalin.structure.BaseApplication;

/**
 * Short toasts through the application context, for whoever builds the app: a debug build only.
 */
public class Toaster {

    public static void success(String message) {
        info(message);
    }

    public static void info(String message) {
        BaseApplication context = BaseApplication.get();
        if (context != null && BuildConfig.DEBUG)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
