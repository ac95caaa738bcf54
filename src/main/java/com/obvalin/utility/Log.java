/*
 * Forwards each message to the matching android.util.Log level only when BuildConfig.DEBUG is
 * true, so release builds write nothing.
 */
package com.obvalin.utility;

import com.obvalin.BuildConfig;

/**
 * Logcat wrapper that writes only in debug builds.
 */
public class Log {

    public static void e(String tag, String message) {
        // String.valueOf turns a null message into the text null before it reaches the platform
        // logger.
        if (BuildConfig.DEBUG) android.util.Log.e(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        if (BuildConfig.DEBUG) android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (BuildConfig.DEBUG) android.util.Log.i(tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        if (BuildConfig.DEBUG) android.util.Log.v(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (BuildConfig.DEBUG) android.util.Log.w(tag, String.valueOf(message));
    }
}
