package com.obvalin.database;

import android.app.Activity;
import android.content.Context;

/**
 * Placeholder until RealmOperations comes back from src/pending with the offline work: nothing is
 * queued offline yet, so nothing is pending.
 */
public class RealmOperations {

    public static boolean isPending(Context mContext) {
        return false;
    }

    public static void syncPendingTask(Activity activity, final boolean isTaskStatusChange, final String basicParams) {
    }
}
