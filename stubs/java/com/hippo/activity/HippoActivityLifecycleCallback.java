/*
 * Stand-in for the chat SDK (com.hippo), the maker's own library, which is not served: it lets
 * the app's calls run and does nothing.
 */
package com.hippo.activity;

import android.app.Application;

public class HippoActivityLifecycleCallback {

    public static void register(Application application) {
    }
}
