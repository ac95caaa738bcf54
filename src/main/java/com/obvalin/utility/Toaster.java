package com.obvalin.utility;

import android.widget.Toast;

import com.obvalin.structure.BaseApplication;

/**
 * Short toasts through the application context.
 */
public class Toaster {

    public static void success(String message) {
        info(message);
    }

    public static void info(String message) {
        BaseApplication context = BaseApplication.get();
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
