package com.obvalin.database;

import android.app.Activity;
import android.content.Context;

import com.obvalin.model.CustomField;
import com.obvalin.model.Task;

import io.realm.Realm;

/**
 * Placeholder until RealmOperations comes back from src/pending with the offline work: nothing is
 * kept or queued offline yet, so nothing is pending.
 */
public class RealmOperations {

    public static Realm getRealmInstance(Context mContext) {
        return Realm.getDefaultInstance();
    }

    public static void updateRealmDatabase(Context mContext, Task task) {
    }

    public static void updateTaskIfExist(Context mContext, Task task) {
    }

    public static void insertPendingAction(Context mContext, String jobId, int status, String reason) {
    }

    public static void insertImage(Context mContext, CustomField parentFiled, String type, String jobId, String imagePath, String serverInsertId, String caption) {
    }

    public static void deleteImage(Context mContext, String imagePath, CustomField parentFiled, String type, String jobId, String serverInsertId) {
    }

    public static void insertAudio(Context mContext, CustomField parentFiled, String type, String jobId, String audioPath, String serverInsertId) {
    }

    public static void deleteAudio(Context mContext, String audioPath, CustomField parentFiled, String type, String jobId, String serverInsertId) {
    }

    public static void updateSubTask(Context mContext, String label, String jobId, String value, String row, String col) {
    }

    public static void updateSignature(Context mContext, String type, String jobId, String path, String id) {
    }

    public static boolean isPending(Context mContext) {
        return false;
    }

    public static void syncPendingTask(Activity activity, final boolean isTaskStatusChange, final String basicParams) {
    }
}
