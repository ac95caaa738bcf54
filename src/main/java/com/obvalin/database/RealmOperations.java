/*
 * Keeps an offline copy of tasks and their unsent edits in the Realm database and pushes those
 * edits to the server when a sync runs. Tasks are stored as serialized strings in RealmTask rows,
 * media, signatures and deletions in RealmCustomFields rows, table cells in RealmSubTasks rows,
 * and status changes in PendingActions rows. syncPendingTask sends one bundled request per pending
 * task. Once the response count reaches the task count, sendCustomField uploads each media row and
 * removes it as results arrive, and after the last one refreshTasksFragment returns control to the
 * calling screen. The progress dialog and the hit total are static fields shared across this
 * chain. getRelatedTask separately groups stored tasks into linked chains for display.
 */
package com.obvalin.database;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.DataSyncingDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.PendingActions;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.model.offlinedatabase.RealmTaskStatuses;
import com.obvalin.model.subtask.RealmSubTasks;
import com.obvalin.retrofit2.CommonParamJson;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmOperations {
    private static final String TAG = RealmOperations.class.getName();
    /**
     * The one sync-progress dialog that both sync stages update and that refreshTasksFragment
     * dismisses. showSyncDialog assigns it inside a posted UI-thread runnable, so it is still null
     * or the previous dialog until that runnable has run.
     */
    private static DataSyncingDialog dataSyncingDialog;
    /**
     * Denominator for every progress percentage: the count of all RealmCustomFields rows plus the
     * count of pending tasks, recomputed at the start of each syncPendingTask. For example, 3
     * pending tasks and 5 rows give 8, so after the three task responses the dialog shows
     * (int)(3.0 / 8 * 100) = 37.
     */
    private static int totalHitCounts = 0;
    /**
     * Reset to false at the start of each sync. refreshTasksFragment later sets it, only when the
     * caller is HomeActivity, to whether any task row is still marked pending, and a true value
     * stops a requested logout.
     */
    public static boolean syncingFail=false;

    /**
     * to get realm instance
     */
    public static Realm getRealmInstance(Context mContext) {
        Realm mRealm = null;
        try {
            // Works once a default configuration exists. When it throws, the fallback below
            // initialises Realm and registers a configuration before trying again.
            mRealm = Realm.getDefaultInstance();
        } catch (Exception e) {
            try {
                Realm.init(mContext);
                // With deleteRealmIfMigrationNeeded, a schema change discards the stored database
                // file instead of migrating it, so every offline row is lost along with it.
                RealmConfiguration config = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
                Realm.setDefaultConfiguration(config);
                mRealm = Realm.getDefaultInstance();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Null when both attempts fail.
        return mRealm;
    }

    /**
     * to update realm database
     */
    public static void updateRealmDatabase(Context mContext, Task updatedTask) {
        Realm mRealm = getRealmInstance(mContext);
        // A match on job id gets the task's current toString() form and is flagged pending, so
        // getPendingTasks includes it in the next sync. With no match, insertTaskInDb creates a
        // new pending row instead.
        RealmTask realmTask = mRealm.where(RealmTask.class)
                .equalTo("taskId", updatedTask.getJob_id()).findFirst();
        if (realmTask != null) {
            mRealm.beginTransaction();
            realmTask.setTask(updatedTask.toString());
            realmTask.setPending(true);
            mRealm.commitTransaction();
            mRealm.close();
        } else {
            insertTaskInDb(mContext, updatedTask);
        }
    }


    /**
     * update task details into realm
     */
    public static void updateTaskIfExist(Context mContext, Task mTask){
        if(mTask==null)
            return;
        Realm mRealm = getRealmInstance(mContext);
        RealmTask realmTask = mRealm.where(RealmTask.class)
                .equalTo("taskId", mTask.getJob_id()).findFirst();
        // Only an existing row is rewritten, and its pending flag is left unchanged.
        // syncPendingTask relies on this after a successful upload to store the cleared sync flags
        // without marking the task pending again. A missing row or a null task does nothing.
        if (realmTask != null) {
            try {
                mRealm.beginTransaction();
                realmTask.setTask(mTask.toString());
                mRealm.commitTransaction();
                mRealm.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get task from realm
     */
    public static Task getTaskViaId(Context mContext, String taskId) {
        Realm mRealm = getRealmInstance(mContext);
        // Returns null when no row has this id. Otherwise Gson parses the stored string into a new
        // Task, so edits to the result reach Realm only when written back through one of the
        // update methods.
        RealmTask realmTask = mRealm.where(RealmTask.class).equalTo("taskId", taskId).findFirst();
        if (realmTask == null) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(realmTask.getTask(), Task.class);
        }
    }

    /**
     * get task list from realm for starting a task
     */
    public static ArrayList<Task> getRelatedTask(Context context, Task taskObj) {
        Realm mRealm = getRealmInstance(context);
        ArrayList<Task> realTaskList = null;
        final FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        // Reads every stored task, whatever its date or pending flag.
        RealmResults<RealmTask> taskList = mRealm.where(RealmTask.class).findAll();
        // An empty table gives null rather than an empty list.
        if (Utils.isEmpty(taskList)) {
            return null;
        } else {
            try {
                JSONObject obj = new JSONObject();
                JSONArray array = new JSONArray();
                // Each stored string is parsed into a JSONObject and collected under "data", so
                // Gson can turn the whole set into an ArrayList<Task> in one call. An exception
                // anywhere in the try leaves realTaskList as it stood: null if parsing failed, or
                // the unfiltered parsed list if a later step threw.
                for (RealmTask realmTask : taskList) {
                    array.put(new JSONObject(realmTask.getTask()));
                    Log.i("realm task", "==" + realmTask.getTask());
                }
                obj.put("data", array);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Task objects rather than maps.
                realTaskList = gson.fromJson(obj.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {
                }.getType());
                // filter task list according to current task
                realTaskList = getParentTaskList(realTaskList, taskObj);
                // set up links with their appropriate status
                realTaskList = getLinkTaskStatus(context, fleetInfo, realTaskList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return realTaskList;
        }
    }



    /**
     * Keeps only incomplete tasks that share taskObj's chain. For a routed task, that is every
     * incomplete routed task. Otherwise it is every incomplete task whose pickup-delivery
     * relationship matches taskObj's, ignoring case. taskObj's own stored copy passes the same
     * test. A null or empty list gives an empty list.
     */
    private static ArrayList<Task> getParentTaskList(ArrayList<Task> sendList, Task taskObj) {
        ArrayList<Task> parentTaskList = new ArrayList<>();
        if (sendList != null && !sendList.isEmpty()) {
            if (taskObj.isRoutedTask()) {
                for (Task mTask : sendList) {
                    if (mTask.isRoutedTask() && !mTask.isCompleted())
                        parentTaskList.add(mTask);
                }
            } else {
                for (Task mTask : sendList) {
                    if (taskObj.getPickupDeliveryRelationship().equalsIgnoreCase(mTask.getPickupDeliveryRelationship()) &&
                            !mTask.isCompleted()) {
                        parentTaskList.add(mTask);
                    }
                }

            }
        }
        return parentTaskList;
    }

    /**
     * Turns a flat list into display order. Routed tasks form one group at the front, and the rest
     * are grouped by relationship. With sequential fleets each relationship group is time-sorted,
     * and every task is then tagged with its position in its group. The input list is emptied in
     * the process, and the returned list holds the same Task objects.
     */
    private static ArrayList<Task> getLinkTaskStatus(Context mContext, FleetInfo fleetInfo, ArrayList<Task> taskList) {
        if (taskList == null || taskList.isEmpty())
            return taskList;

        // With an active task, completed tasks are dropped before grouping. removeAll matches the
        // very objects collected in the loop.
        if (fleetInfo != null && fleetInfo.isActiveTask()) {
            ArrayList<Task> completedTasks = new ArrayList<>();
            for (Task mTask : taskList) {
                if (mTask.isCompleted()) {
                    completedTasks.add(mTask);
                }
            }
            if (!completedTasks.isEmpty())
                taskList.removeAll(completedTasks);
        }

        ArrayList<List<Task>> jobsList = new ArrayList<>();
        int k;
        // Routed tasks are gathered first and then removed from taskList by job id, one match
        // each. This keeps them out of the relationship groups built below, and they come back
        // later as a single group.
        ArrayList<Task> routedTasks = new ArrayList<>();
        ArrayList<Task> assignedTasks;
        ArrayList<Task> orderedAssignedList;
        for (Task mTask : taskList) {
            if (mTask.isRoutedTask()) {
                routedTasks.add(mTask);
            }
        }

        if (Utils.hasData(routedTasks)) {
            for (Task mTask : routedTasks) {
                for (k = 0; k < taskList.size(); k++) {
                    if (mTask.getJob_id().equals(taskList.get(k).getJob_id())) {
                        taskList.remove(k);
                        break;
                    }
                }
            }
        }

        // Each pass takes the first remaining task's relationship, collects every task sharing it
        // (ignoring case), stores that group and removes its members by job id. The loop ends once
        // every task has been placed. For example, relationships A, B, a, B give the groups [A, a]
        // then [B, B], in order of first appearance.
        while (!taskList.isEmpty()) {
            final String pickupDeliveryRelationship = taskList.get(0).getPickupDeliveryRelationship();
            assignedTasks = new ArrayList<>();
            for (Task mAssignedTask : taskList) {
                if (mAssignedTask.getPickupDeliveryRelationship().equalsIgnoreCase(pickupDeliveryRelationship)) {
                    assignedTasks.add(mAssignedTask);
                }
            }
            if (assignedTasks.isEmpty())
                continue;
            jobsList.add(assignedTasks);
            if (!assignedTasks.isEmpty())
                for (Task mTask : assignedTasks) {
                    for (k = 0; k < taskList.size(); k++) {
                        if (mTask.getJob_id().equals(taskList.get(k).getJob_id())) {
                            taskList.remove(k);
                            break;
                        }
                    }
                }
        }
        // Only the relationship groups are time-sorted; the routed group keeps its stored order.
        if (fleetInfo != null && fleetInfo.isSequentialTask()) {
            // Each relationship group is replaced in place by its time-sorted version. Routed
            // tasks are added afterwards, so they are never resorted.
            for (int i = 0; i < jobsList.size(); i++) {
                jobsList.set(i, getTimeSortedJobList(mContext, jobsList.get(i)));
            }
        }
        if (!routedTasks.isEmpty()) {
            // Inserted at index 0, so routed tasks always come before every relationship group in
            // the output.
            jobsList.add(0, routedTasks);
        }


        // Groups are flattened in order, and each task is tagged by position. A group of one gets
        // ONLY_TASK. Otherwise the first gets FIRST_TASK, the last gets LAST_TASK and the rest get
        // NONE, so a group of three reads FIRST, NONE, LAST. The tag is set on the Task objects
        // themselves.
        ArrayList<Task> orderedTaskList = new ArrayList<>();
        for (List<Task> subTaskslList : jobsList) {
            orderedAssignedList = new ArrayList<>();
            orderedAssignedList.addAll(subTaskslList);
            for (k = 0; k < orderedAssignedList.size(); k++) {
                Task mTask = orderedAssignedList.get(k);
                if (orderedAssignedList.size() == 1) {
                    mTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                } else if (k == 0) {
                    mTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                } else if (k == orderedAssignedList.size() - 1) {
                    mTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                } else {
                    mTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
                }
                orderedTaskList.add(mTask);
            }

        }

        return orderedTaskList;
    }

    /**
     * Non-delivery tasks (pickups and any other type) come first, then deliveries, each sorted
     * ascending by the time string parsed with the user's date-time format. For example, pickup
     * 10:00, delivery 09:00 and pickup 08:00 become pickup 08:00, pickup 10:00, delivery 09:00, so
     * no delivery precedes a pickup even when it is earlier.
     */
    private static ArrayList<Task> getTimeSortedJobList(Context context, List<Task> subTasks) {
        ArrayList<Task> pickUpTimedList = new ArrayList<>();
        ArrayList<Task> deliveryTimedList = new ArrayList<>();
        ArrayList<Task> totalTimedList = new ArrayList<>();
        for (Task task : subTasks) {
            // check the task is pickup or delivery
            if (task.getTaskType() == Constants.TaskType.DELIVERY) {
                deliveryTimedList.add(task);
            } else {
                pickUpTimedList.add(task);
            }
        }
        // pick up time sorting
        final SimpleDateFormat dateFormat = new SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH);
        if (!pickUpTimedList.isEmpty()) {
            // If either time string fails to parse, the pair compares as equal and the sort
            // continues rather than failing.
            Collections.sort(pickUpTimedList, (task1, task2) -> {
                try {
                    Date date1 = dateFormat.parse(task1.getTimeOfTaskForSorting(context));
                    Date date2 = dateFormat.parse(task2.getTimeOfTaskForSorting(context));
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            });
            totalTimedList.addAll(pickUpTimedList);
        }
        if (!deliveryTimedList.isEmpty()) {
            Collections.sort(deliveryTimedList, (task1, task2) -> {
                try {
                    Date date1 = dateFormat.parse(task1.getTimeOfTaskForSorting(context));
                    Date date2 = dateFormat.parse(task2.getTimeOfTaskForSorting(context));
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            });
            totalTimedList.addAll(deliveryTimedList);
        }
        return totalTimedList;
    }

    /**
     * Creates a new pending row. Unlike saveTaskInDb, the row's date comes from the task itself
     * rather than from the caller.
     */
    private static void insertTaskInDb(Context context, Task mTask) {
        Realm mRealm = getRealmInstance(context);
        try {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(mTask.toString());
            realmTask.setPending(true);
            realmTask.setPickupDeliveryRelationship(mTask.getPickupDeliveryRelationship());
            realmTask.setTaskId(mTask.getJob_id());
            realmTask.setDate(mTask.getDateAsString());
            mRealm.beginTransaction();
            // copyToRealm stores a managed copy, so later changes to the local realmTask object
            // are not saved.
            mRealm.copyToRealm(realmTask);
            mRealm.commitTransaction();
            mRealm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * insert image taken in realm with custom field
     */
    public static void insertImage(Context mContext, CustomField parentFiled, String type, String jobId, String imagePath, String serverInsertId, String caption) {
        // Queues a media row under a freshly generated insertId. sendCustomField sends that id as
        // app_id and uses it to find and delete the row once the server or the upload reports
        // back. serverInsertId is what the acknowledgement update and delete types send as id.
        RealmCustomFields realmCustomFields = new RealmCustomFields();
        realmCustomFields.setJobId(Utils.assign(jobId));
        realmCustomFields.setType(type);
        realmCustomFields.setData(imagePath);
        realmCustomFields.setInsertId(UUID.randomUUID().toString());
        realmCustomFields.setServerInsertId(serverInsertId);
        realmCustomFields.setCaption(caption);
        // With a parent custom field, its labels, conditional level and data type are copied so
        // the upload can address that field. addConditionalLevel reads getInsertId, so setInsertId
        // must run before it.
        if (parentFiled != null) {
            realmCustomFields.setLabel(parentFiled.getLabel());
            realmCustomFields.setParentLabel(parentFiled.getParentLabel());
            realmCustomFields.setChildLabel(parentFiled.getChildLabel());
            addConditionalLevel(parentFiled, realmCustomFields, realmCustomFields.getInsertId());
            realmCustomFields.setConditionalLevel(parentFiled.getConditionalLevel());

            realmCustomFields.setData_type(parentFiled.getData_type());
        }

        Realm mRealm = getRealmInstance(mContext);
        mRealm.beginTransaction();
        mRealm.copyToRealm(realmCustomFields);
        mRealm.commitTransaction();
        mRealm.close();
    }

    /**
     * delete image from realm and craete entry for delete record for server
     */
    public static void deleteImage(Context mContext, String imagePath, CustomField parentFiled, String type, String jobId, String serverInsertId) {
        Realm mRealm = getRealmInstance(mContext);
        // Matches on the exact stored path. A row still queued with this path is simply removed,
        // so nothing about it reaches the server. Otherwise a new row is queued with the type and
        // server id the caller passes and an empty caption, and the next sync sends it.
        RealmCustomFields deleteAblePath = mRealm.where(RealmCustomFields.class).equalTo("data", imagePath).findFirst();

        if (deleteAblePath != null) {
            mRealm.beginTransaction();
            deleteAblePath.deleteFromRealm();
            mRealm.commitTransaction();
            mRealm.close();
        } else {
            insertImage(mContext, parentFiled, type, jobId, imagePath, serverInsertId, "");
        }
    }

    /**
     * save audio in db
     */
    public static void insertAudio(Context mContext, CustomField parentFiled, String type, String jobId, String audioPath, String serverInsertId) {
        // Builds the same kind of row as insertImage, but with no caption.
        RealmCustomFields realmCustomFields = new RealmCustomFields();
        realmCustomFields.setJobId(Utils.assign(jobId));
        realmCustomFields.setType(type);
        realmCustomFields.setData(audioPath);
        realmCustomFields.setInsertId(UUID.randomUUID().toString());  // self created insertID
        realmCustomFields.setServerInsertId(serverInsertId);
        if (parentFiled != null) {
            realmCustomFields.setLabel(parentFiled.getLabel());
            realmCustomFields.setParentLabel(parentFiled.getParentLabel());
            realmCustomFields.setChildLabel(parentFiled.getChildLabel());
            addConditionalLevel(parentFiled, realmCustomFields, realmCustomFields.getInsertId());
            realmCustomFields.setConditionalLevel(parentFiled.getConditionalLevel());
            realmCustomFields.setData_type(parentFiled.getData_type());
        }

        Realm mRealm = getRealmInstance(mContext);
        mRealm.beginTransaction();
        mRealm.copyToRealm(realmCustomFields);
        mRealm.commitTransaction();
        mRealm.close();
    }

    /**
     * delete audio
     */
    public static void deleteAudio(Context mContext, String audioPath, CustomField parentFiled, String type, String jobId, String serverInsertId) {
        Realm mRealm = getRealmInstance(mContext);
        // Uses the same path-match rule as deleteImage: remove the queued row if present,
        // otherwise queue a new row of the caller's type.
        RealmCustomFields realmCustomFields = mRealm.where(RealmCustomFields.class).equalTo("data", audioPath).findFirst();

        if (realmCustomFields != null) {
            mRealm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            mRealm.commitTransaction();
            mRealm.close();
        } else {
            insertAudio(mContext, parentFiled, type, jobId, audioPath, serverInsertId);
        }
    }

    /**
     * update Signature
     *
     * @param serverInsertId insert id
     */
    public static void updateSignature(Context mContext, String type, String jobId, String signaturePath, String serverInsertId) {
        Realm mRealm = getRealmInstance(mContext);

        // Matches on job id and type, not on path, so a signature redone before syncing deletes
        // the first queued row of that type before the new path is queued. The new row has no
        // parent field, so it carries no labels or conditional level.
        RealmCustomFields realmCustomFields = mRealm.where(RealmCustomFields.class).equalTo("jobId", jobId).equalTo("type", type).findFirst();
        if (realmCustomFields != null) {
            mRealm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            mRealm.commitTransaction();
            mRealm.close();
        }
        insertImage(mContext, null, type, jobId, signaturePath, serverInsertId, "");
    }

    /**
     * update Table
     */
    public static void updateSubTask(Context mContext, String label, String jobId, String value, String row, String col) {
        Realm mRealm = getRealmInstance(mContext);
        // A cell is identified by job, label, row and column. Any existing cell is deleted and a
        // fresh one inserted with the new value and the current timestamp, so writes made only
        // through this method keep one row per cell.
        RealmSubTasks realmSubTasks = mRealm.where(RealmSubTasks.class)
                .equalTo("jobId", jobId).equalTo("label", label)
                .equalTo("row", row).equalTo("col", col).findFirst();
        if (realmSubTasks != null) {
            mRealm.beginTransaction();
            realmSubTasks.deleteFromRealm();
            mRealm.commitTransaction();
            mRealm.close();
        }
        insertSubTask(mContext, label, jobId, value, row, col);
    }

    /**
     * insert data into table
     */
    private static void insertSubTask(Context mContext, String label, String jobId, String value, String row, String col) {
        RealmSubTasks realmSubTasks = new RealmSubTasks();
        realmSubTasks.setJobId(Utils.assign(jobId));
        realmSubTasks.setLabel(label);
        realmSubTasks.setValue(value);
        realmSubTasks.setRow(row);
        realmSubTasks.setCol(col);
        // This timestamp is sent unchanged as the cell's timestamp by getTableData.
        String timeStamp = DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss");
        realmSubTasks.setTimestamp(timeStamp);
        Realm mRealm = getRealmInstance(mContext);
        mRealm.beginTransaction();
        mRealm.copyToRealm(realmSubTasks);
        mRealm.commitTransaction();
        mRealm.close();
    }

    /**
     * sync custom fields
     */
    private static void sendCustomField(final Activity mContext, final boolean isTaskStatusChange, final String basicParams) {
        int totalCustomFields = 0;
        final Realm mRealm = getRealmInstance(mContext);
        // Second sync stage. Every custom-field row with a job id is sent according to its type.
        // Each row is deleted when its request or upload reports back, on success and on failure
        // alike, so a failed item is not sent again by the next sync.
        RealmResults<RealmCustomFields> realmResults = mRealm.where(RealmCustomFields.class).isNotNull("jobId").findAll();
        if (realmResults != null && realmResults.size() > 0) {
            totalCustomFields = realmResults.size();


            // One-element arrays let the anonymous callbacks below read and change these counts.
            final int[] cusFieldsSize = {totalCustomFields};
            final int[] customFieldsHits = {0};
            final int nonImagesHitCount;

            Log.i(TAG, "Total Custom Fields :: " + cusFieldsSize[0]);
            // Progress offset for this stage: the total minus the rows found here. When every row
            // has a job id, this equals the pending-task count, so a total of 8 with 5 rows gives
            // 3 and the bar continues from where the task stage stopped. Rows without a job id are
            // counted in the total but never sent.
            nonImagesHitCount = totalHitCounts - cusFieldsSize[0];


            // Each call runs an async Realm transaction that counts one finished item and deletes
            // every row whose insertId or serverInsertId equals the given id. The success and
            // error callbacks update progress and finish the stage.
            class UpdateRealm {
                void updateRealmCustomField(String id) {
                    try {
                        getRealmInstance(mContext).executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The count goes up before any lookup, so every finished item
                                // counts once whether or not its id was empty or matched a row.
                                customFieldsHits[0]++;
                                if (Utils.hasData(id)) {
                                    RealmResults<RealmCustomFields> results = realm.where(RealmCustomFields.class)
                                            .equalTo("insertId", id)
                                            .or()
                                            .equalTo("serverInsertId", id)
                                            .findAll();
                                    if (results != null && results.size() > 0) {
                                        for (RealmCustomFields result : results) {
                                            result.deleteFromRealm();
                                        }
                                        Log.e(TAG, "Delete 1 Realm :: " + "Exit :: " + id);
                                    } else {
                                        Log.e(TAG, "Not Found 1 Realm :: " + "Exit :: " + id);
                                        // id with .0 needs to be removed
                                        if (id.endsWith(".0")) {
                                            String modifiedId = id.substring(0, id.length() - 2);
                                            RealmResults<RealmCustomFields> idResults = realm.where(RealmCustomFields.class)
                                                    .equalTo("insertId", modifiedId)
                                                    .or()
                                                    .equalTo("serverInsertId", modifiedId)
                                                    .findAll();
                                            if (idResults != null && idResults.size() > 0) {
                                                for (RealmCustomFields result : idResults) {
                                                    result.deleteFromRealm();
                                                }
                                                Log.e(TAG, "Delete 2 Realm :: " + "Exit :: " + modifiedId);
                                            } else {
                                                Log.e(TAG, "Not Found 2 Realm :: " + "Exit :: " + modifiedId);
                                            }
                                        }
                                    }
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Log.e(TAG, "Realm Success");
                                // Progress combines both stages. With 3 tasks already done, 2
                                // finished rows and a total of 8, it shows (int)(5.0 / 8 * 100) =
                                // 62.
                                int percentageHits = (nonImagesHitCount + customFieldsHits[0]);
                                dataSyncingDialog.setProgress((int) (((double) percentageHits / totalHitCounts) * 100));

                                // Both callbacks run this check, so the stage finishes after as
                                // many callbacks as there were rows, whichever way the last one
                                // ends.
                                if (customFieldsHits[0] >= cusFieldsSize[0]) {
                                    refreshTasksFragment(mContext, isTaskStatusChange, basicParams);
                                }

                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                Log.e(TAG, "Realm Error :: " + error.getMessage());
                                int percentageHits = (nonImagesHitCount + customFieldsHits[0]);
                                dataSyncingDialog.setProgress((int) (((double) percentageHits / totalHitCounts) * 100));

                                if (customFieldsHits[0] >= cusFieldsSize[0]) {
                                    refreshTasksFragment(mContext, isTaskStatusChange, basicParams);
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            final UpdateRealm updateRealm = new UpdateRealm();

            // One resolver serves every row. The row id comes from the echoed app id, or failing
            // that from the response data when it is a String, or else from the inserted id in the
            // parsed body.
            final ResponseResolver<CommonResponse> imageResolver = new ResponseResolver<CommonResponse>(mContext) {
                @Override
                public void success(CommonResponse response) {
                    try {
                        String insertId = response.getAppId();
                        if (Utils.isEmpty(insertId)) {
                            insertId = response.getDataObject() instanceof String ? response.getData() : response.<UniversalPojo>toResponseModel(UniversalPojo.class).getInsertedID();
                        }
                        Log.e(TAG, "Api Success Insert ID :: " + insertId);
                        updateRealm.updateRealmCustomField(insertId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(APIError error) {
                    try {
                        UniversalPojo pojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                        String insertId = error.getAppId();
                        Log.e(TAG, "Api Failure Insert ID :: " + insertId);
                        updateRealm.updateRealmCustomField(insertId);
                        if (pojo != null && mContext != null && pojo.isJobRemoved()) {
                            Utils.snackBar(mContext, error.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };


            // Every field is read up front into finals so the callbacks can use them. Most types
            // are first uploaded through AppManager.updateImage into a type-specific folder, and
            // the returned path is then sent to the API with the row's insertId as app_id.
            for (RealmCustomFields realmCustomFields : realmResults) {
                final String path = realmCustomFields.getData();
                final String taskId = realmCustomFields.getJobId();
                final String label = Utils.assign(realmCustomFields.getParentLabel(), realmCustomFields.getLabel());
                final String type = realmCustomFields.getType();
                final String caption = realmCustomFields.getCaption();
                final String childLabel = realmCustomFields.getChildLabel();
                final String childItemLabel = realmCustomFields.getLabel();
                Log.e(TAG, type + " Api Inserted ID :: " + realmCustomFields.getInsertId());
                // One-element holder so the anonymous upload listener can assign the built params.
                final MultipartParams[] mParams = new MultipartParams[1];

                switch (type) {
                    case "image_added":
                    case "signature_image_added":

                        // Acknowledgement images and signatures go as multipart params to
                        // addTaskDetails, with the caption sent as extra_fields.
                        AppManager.getInstance().updateImage(mContext, path, "acknowledgement_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String awsUploadedPath) {
                                mParams[0] = new MultipartParams.Builder()
                                        .add("access_token", Dependencies.getAccessToken(mContext))
                                        .add("type", type)
                                        .add("job_id", taskId).add("extra_fields", caption)
                                        .add("image", awsUploadedPath)
                                        .add("app_id", realmCustomFields.getInsertId())
                                        .add("lat", LocationUtils.getLATITUDE(mContext))
                                        .add("lng", LocationUtils.getLONGITUDE(mContext)).build();

                                RestClient.getApiInterface(mContext).addTaskDetails(mParams[0].getMap())
                                        .enqueue(imageResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getInsertId());
                            }
                        });

                        break;
                    case "custom_field_image_added":
                    case "custom_field_doc_added":
                        // Documents go to the task_docs folder and images to task_images. The
                        // params start from the row's conditional addressing, and documents also
                        // send is_doc = 1.
                        final String imageFolder = "custom_field_doc_added".equals(type) ? "task_docs" : "task_images";
                        AppManager.getInstance().updateImage(mContext, path, imageFolder, new AWSUploadListener() {
                            @Override
                            public void onUploaded(String awsUploadedPath) {

                                CommonParamJson.Builder paramsBuilder = realmCustomFields.getParamsAccordingToLevel(new CommonParamJson.Builder(), "");
                                if (type.equals("custom_field_doc_added")) {
                                    paramsBuilder.add("access_token", Dependencies.getAccessToken(mContext))
                                            .add("job_id", taskId)
                                            .add("is_doc", 1)
                                            .add("captions", caption)
                                            .add("app_id", realmCustomFields.getInsertId())
                                            .add("lat", LocationUtils.getLATITUDE(mContext))
                                            .add("lng", LocationUtils.getLONGITUDE(mContext))
                                            .add("custom_url", awsUploadedPath)
                                            .build();
                                } else {
                                    paramsBuilder.add("access_token", Dependencies.getAccessToken(mContext))
                                            .add("job_id", taskId).add("captions", caption)
                                            .add("app_id", realmCustomFields.getInsertId())
                                            .add("lat", LocationUtils.getLATITUDE(mContext))
                                            .add("lng", LocationUtils.getLONGITUDE(mContext))
                                            .add("custom_url", awsUploadedPath)
                                            .build();

                                }
                                RestClient.getApiInterface(mContext).updateCustomFields(paramsBuilder.build().getMap())
                                        .enqueue(imageResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getInsertId());
                            }
                        });

                        break;
                    case "audio_added":
                        // The audio row keeps its own type in the request and is addressed to its
                        // custom field like images.
                        AppManager.getInstance().updateImage(mContext, path, "task_audios", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String awsUploadedPath) {
                                CommonParamJson.Builder paramsBuilder = realmCustomFields.getParamsAccordingToLevel(new CommonParamJson.Builder(), "");
                                paramsBuilder.add("access_token", Dependencies.getAccessToken(mContext))
                                        .add("job_id", taskId).add("custom_url", awsUploadedPath)
                                        .add("type", type)
                                        .add("lat", LocationUtils.getLATITUDE(mContext))
                                        .add("lng", LocationUtils.getLONGITUDE(mContext))
                                        .add("app_id", realmCustomFields.getInsertId()).build();
                                RestClient.getApiInterface(mContext).updateCustomFields(paramsBuilder.build().getMap()).enqueue(imageResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getInsertId());
                            }
                        });
                        break;
                    case "delete":
                        // No upload happens here. The stored path is handed to
                        // getParamsAccordingToLevel, and the request carries status "delete".
                        CommonParamJson.Builder paramsBuilder = realmCustomFields.getParamsAccordingToLevel(new CommonParamJson.Builder(), path);
                        paramsBuilder.add("access_token", Dependencies.getAccessToken(mContext))
                                .add("job_id", taskId)
                                .add("status", type)
                                .add("app_id", realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(mContext))
                                .add("lng", LocationUtils.getLONGITUDE(mContext)).build();
                        RestClient.getApiInterface(mContext)
                                .updateCustomFields(paramsBuilder.build().getMap())
                                .enqueue(imageResolver);
                        break;
                    case "signature_image_updated"://for acknowledgement
                        // Replaces an existing acknowledgement image, so the request sends the
                        // stored server id as id. On an upload error, the lookup by serverInsertId
                        // still finds the row, because updateRealmCustomField checks both id
                        // columns.
                        AppManager.getInstance().updateImage(mContext, path, "acknowledgement_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String awsUploadedPath) {
                                final MultipartParams mParams = new MultipartParams.Builder()
                                        .add("access_token", Dependencies.getAccessToken(mContext))
                                        .add("type", type)
                                        .add("text", "")
                                        .add("job_id", taskId)
                                        .add("id", realmCustomFields.getServerInsertId())
                                        .add("image", awsUploadedPath)
                                        .add("lat", LocationUtils.getLATITUDE(mContext))
                                        .add("lng", LocationUtils.getLONGITUDE(mContext)).build();

                                RestClient.getApiInterface(mContext).updateTaskDetail(mParams.getMap())
                                        .enqueue(imageResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getServerInsertId());
                            }
                        });

                        break;
                    case "image_deleted"://for acknowledgement
                        // No upload happens here. The stored server id tells the server which
                        // acknowledgement image to remove.
                        final CommonParams params = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(mContext))
                                .add("type", "image_deleted")
                                .add("job_id", taskId)
                                .add("id", realmCustomFields.getServerInsertId())
                                .add("lat", LocationUtils.getLATITUDE(mContext))
                                .add("lng", LocationUtils.getLONGITUDE(mContext)).build();

                        RestClient.getApiInterface(mContext).deleteTaskDetail(params.getMap())
                                .enqueue(imageResolver);
                        break;
                    default: {
                        Log.e(TAG, "Realm conditional level default case >>>>>: " + realmCustomFields.getConditionalLevel());
                        // normal custom fields of type image
                        mParams[0] = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(mContext))
                                .add("custom_field_label", label)
                                .add("job_id", taskId)
                                .addFile("custom_image", new File(path))
                                .add("captions", caption)
                                .add("app_id", realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(mContext))
                                .add("lng", LocationUtils.getLONGITUDE(mContext))
                                .add("child_label", childLabel)
                                .add("item_label", childItemLabel).build();
                        RestClient.getApiInterface(mContext).updateCustomFieldForFile(mParams[0].getMap())
                                .enqueue(imageResolver);
                        break;
                    }
                }

            }

        } else {
            // With no rows to send, the bar jumps to 100 and the sync finishes at once.
            dataSyncingDialog.setProgress(100);
            refreshTasksFragment(mContext, isTaskStatusChange, basicParams);
        }
    }


    private static void showSyncDialog(String message, final Activity mActivity) {
        // Runs on the UI thread, dismisses any earlier dialog and builds a new one whose button
        // listener does nothing.
        mActivity.runOnUiThread(() -> {
            if (dataSyncingDialog != null) {
                dataSyncingDialog.dismiss();
            }
            dataSyncingDialog = new DataSyncingDialog.Builder(mActivity)
                    .message(message).button(R.string.ok_text).listener((i, bundle) -> {
                    })
                    .build();
            dataSyncingDialog.show();
        });

    }

    private static void dismissSyncDialog() {
        if (dataSyncingDialog != null) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. After 300 ms it dismisses whichever dialog the field holds at
            // that moment.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataSyncingDialog.dismiss();
                }
            }, 300);
        }

    }

    /**
     * Update task details on server
     */
    public static void syncPendingTask(Activity activity, final boolean isTaskStatusChange, final String basicParams) {
        // First sync stage. It resets the failure flag, computes the progress total, shows the
        // dialog and sends each pending task. Once the response count reaches the task count, it
        // moves on to sendCustomField.
        ArrayList<Task> syncableTasks = getPendingTasks(activity);
        syncingFail=false;

        final ArrayList<String> jobIdList = new ArrayList<>();
        totalHitCounts = getTotalHitCount(activity);
        if (Utils.hasData(syncableTasks)) {
            // show alert
            String message = Restring.getString(activity, R.string.syncing_in_progress_please_wait_for_while);
            showSyncDialog(message, activity);
            // Expected responses. This is compared against the count of responses, so a task whose
            // request throws before being enqueued never adds a response.
            final int[] hitCount = {syncableTasks.size()};
            final int[] offlineTasksCount = {0};

            for (final Task task : syncableTasks) {
                try {
                    JSONObject dataObject = new JSONObject();
                    // One request per task carries its queued statuses, its non-media custom
                    // fields, its offline notes and barcodes, and its table cells.
                    dataObject.put("statuses", getChangedStatusesArray(activity, task.getJob_id()));
                    dataObject.put("custom_field", getUpdatableCustomFields(task));
                    dataObject.put("notes", getNotes(task));
                    dataObject.put("barcode", getBarcodes(task));
                    dataObject.put("tb_custom_field", getTableData(activity, task));

                    JSONObject paramsObject = new JSONObject();
                    paramsObject.put("access_token", Dependencies.getAccessToken(activity));
                    paramsObject.put("fleet_id", Dependencies.getFleetId(activity));
                    paramsObject.put("job_id", task.getJob_id());
                    paramsObject.put("data", dataObject);

                    // The org.json object is re-parsed into a Gson JsonObject because
                    // updateOfflineData takes that type.
                    JsonObject jsonTree = (JsonObject) new JsonParser().parse(paramsObject.toString());
                    Utils.logRequestBody(jsonTree);
                    RestClient.getApiInterface(activity).updateOfflineData(jsonTree)
                            .enqueue(new ResponseResolver<CommonResponse>(activity) {
                                @Override
                                public void success(CommonResponse commonResponse) {
                                    // Counted before the body runs, so the final check below is
                                    // still reached if anything in the try throws.
                                    offlineTasksCount[0]++;
                                    try {

                                        // This writes the cleared sync flags to the stored task,
                                        // and the row is then deleted along with its cells,
                                        // actions and statuses for the job id the server reports.
                                        updateCustomFieldStatus(activity, task);

                                        UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);

                                        deleteTaskFromRealm(activity, pojo.getJobId());
                                        jobIdList.add(pojo.getJobId());
                                        int percentageHits = offlineTasksCount[0];
                                        dataSyncingDialog.setProgress((int) (((double) percentageHits / totalHitCounts) * 100));

                                        if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                                            Utils.snackBar(activity, commonResponse.getMessage(), 0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (offlineTasksCount[0] >= hitCount[0]) {
                                        // need to perform custom field to be updated to be done after this
                                        sendCustomField(activity, isTaskStatusChange, basicParams);
                                    }
                                }

                                @Override
                                public void failure(APIError error) {
                                    // A failed task stays pending in Realm. It is sent again on
                                    // the next sync, and isPending keeps reporting true until
                                    // then.
                                    offlineTasksCount[0]++;
                                    int percentageHits = offlineTasksCount[0];
                                    dataSyncingDialog.setProgress((int) (((double) percentageHits / totalHitCounts) * 100));
                                    if (offlineTasksCount[0] >= hitCount[0]) {
                                        // need to perform custom field to be updated to be done after this
                                        sendCustomField(activity, isTaskStatusChange, basicParams);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // With nothing pending, both stages are skipped. Queued custom-field rows are then not
            // sent in this call.
            refreshTasksFragment(activity, isTaskStatusChange, basicParams);
        }

    }

    /**
     * Clears needsSync and needsUpdate on every top-level field and, recursively, on conditional
     * children, then saves the task. A task without custom fields is left untouched.
     */
    private static void updateCustomFieldStatus(Activity mActivity,Task task){
        if (task.hasCustomFields()) {
            for (CustomField field : task.getFields().getCustom_field()) {
                field.setNeedsSync(false);
                field.setNeedsUpdate(false);
                // if he also had Conditional fields
                if (field.getData_type().equals("Conditional-Dropdown") || field.getData_type().equals("Conditional-Checkbox")) {
                    updateConditionalStatus(field);
                }
            }
            updateTaskIfExist(mActivity,task);
        }
    }

    /**
     * Recursion depth follows the nesting of conditional dropdown and checkbox fields. Every item
     * in every child list is cleared.
     */
    private static void updateConditionalStatus(CustomField field){
        // recursive method to update conditional fields
        int i;
        if (Utils.hasData(field.getChildItemList())) {
            for (i = 0; i < field.getChildItemList().size(); i++) {
                for (CustomField childFields : field.getChildItemList().get(i).getItems()) {
                    childFields.setNeedsUpdate(false);
                    childFields.setNeedsSync(false);

                    if (childFields.getData_type().equals("Conditional-Dropdown") || childFields.getData_type().equals("Conditional-Checkbox")) {
                        updateConditionalStatus(childFields);
                    }
                }
            }
        }

    }




    /***********************Extract updated data from JSON******************************/

    /**
     * get all pending tasks from realm db
     */
    private static ArrayList<Task> getPendingTasks(Activity mActivity) {
        // Uses the same batch parse as getRelatedTask, limited to rows flagged pending. It returns
        // null when there are none or when parsing throws.
        try {
            Realm mRealm = getRealmInstance(mActivity);
            RealmResults<RealmTask> taskList = mRealm.where(RealmTask.class).equalTo("isPending", true).findAll();
            if (taskList != null && taskList.size() > 0) {
                JSONObject obj = new JSONObject();
                JSONArray array = new JSONArray();
                for (RealmTask realmTask : taskList) {
                    array.put(new JSONObject(realmTask.getTask()));
                }
                obj.put("data", array);
                Gson gson = new Gson();
                return gson.fromJson(obj.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /***
     * status array updated
     */
    private static JSONArray getChangedStatusesArray(Context context, String jobId) {
        // Builds one object per queued action for the job, skipping actions whose status is NONE.
        JSONArray jsonArray = new JSONArray();
        Realm realm = getRealmInstance(context);
        RealmResults<PendingActions> results = realm.where(PendingActions.class).equalTo("jobId", jobId).findAll();
        if (results != null && results.size() > 0) {
            for (PendingActions result : results) {
                try {
                    if (result.getIntendedStatus() != Constants.TaskStatus.NONE.value) {
                        JSONObject object = new JSONObject();
                        object.put("job_status", result.getIntendedStatus());
                        object.put("latitude", result.getLatitude());
                        object.put("longitude", result.getLongitude());
                        object.put("timestamp", result.getTimeStamp());
                        object.put("reason", result.getReason());
                        jsonArray.put(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }


    /**
     * extract updatable custom field list
     */
    private static JSONArray getUpdatableCustomFields(Task task) {
        // Media types are skipped here because sendCustomField uploads them in the second stage. A
        // field is included when shown and either flagged for sync, or its task is completed and
        // it is flagged for update. Its value comes from Utils.assign over the updated value, the
        // fleet data and the data.
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                String value;
                for (CustomField cf : task.getFields().getCustom_field()) {
                    Log.i("need Sync", "" + cf.isNeedsSync());
                    if (Utils.isOrEqualTo(cf.getData_type(),
                            "Audio",
                            "Image",
                            "Document",
                            "DocumentWithExpiry"))
                        continue;

                    if (cf.isShow() && (cf.isNeedsSync() || (task.isCompleted() && cf.needsUpdate()))) {
                        jsonObject = new JSONObject();
                        value = Utils.assign(cf.getUpdatedValue(), Utils.assign(cf.getFleet_data(), cf.getData()));
                        jsonObject.put("custom_field_label", Utils.assign(cf.getParentLabel(),cf.getLabel()));
                        jsonObject.put("data", value);
                        jsonObject.put("timestamp", cf.getUpdatedTimestamp());
                        // The sent value is stored on this Task object, the same one the success
                        // callback later saves through updateCustomFieldStatus.
                        cf.setFleet_data(value);
                        jsonArray.put(jsonObject);
                    }
                    // if he also had Conditional fields
                    if (cf.getData_type().equals("Conditional-Dropdown") || cf.getData_type().equals("Conditional-Checkbox")) {
                        getUpdatableConditionalFields(cf, task,jsonArray);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * conditional fields
     */
    private static void getUpdatableConditionalFields(CustomField conditionalParent, Task task,JSONArray jsonArray) {
        // recursive method to get all updated conditional fields
        int i;
        // Children are visited only when the parent has fleet data. The empty branch skips media
        // children, but the recursion below still runs for them.
        if (Utils.hasData(conditionalParent.getFleet_data())) {
            for (i = 0; i < conditionalParent.getChildItemList().size(); i++) {
                for (CustomField childConditionalFields : conditionalParent.getChildItemList().get(i).getItems()) {
                    if (Utils.isOrEqualTo(childConditionalFields.getData_type(),
                            "Audio",
                            "Image",
                            "Document",
                            "DocumentWithExpiry")) {

                    } else

                    if (childConditionalFields.isShow()
                            && (childConditionalFields.isNeedsSync()
                            || (task.isCompleted() && childConditionalFields.needsUpdate()))) {

                        JSONObject jsonObject = new JSONObject();
                        String label = Utils.assign(childConditionalFields.getParentLabel(), childConditionalFields.getLabel());
                        String value = Utils.assign(childConditionalFields.getUpdatedValue(), Utils.assign(childConditionalFields.getFleet_data(), childConditionalFields.getData()));

                        // Case-insensitive boolean strings are normalised, so "TRUE" is sent as
                        // "true". Other values pass through unchanged.
                        if (!Utils.isEmpty(value)) {
                            if (value.equalsIgnoreCase("true")) {
                                value = "true";
                            } else if (value.equalsIgnoreCase("false")) {
                                value = "false";
                            }
                        }
                        // Writes the value into jsonObject along with the child's level-specific
                        // addressing.
                        childConditionalFields.getParamsAccordingToLevel(jsonObject,value);
                        childConditionalFields.setFleet_data(value);
                        // Only needsUpdate is cleared here. needsSync is cleared by
                        // updateCustomFieldStatus after the server accepts the task.
                        childConditionalFields.setNeedsUpdate(false);
                        jsonArray.put(jsonObject);

                    }

                    // conditional level
                    if (childConditionalFields.getData_type().equals("Conditional-Dropdown")
                            || childConditionalFields.getData_type().equals("Conditional-Checkbox")) {
                        getUpdatableConditionalFields(childConditionalFields, task,jsonArray);
                    }
                }
            }
        }
    }


    /**
     * Ends a sync. The dialog is dismissed after a delay, and what happens next depends on the
     * calling activity; other activities get no follow-up.
     */
    private static void refreshTasksFragment(final Activity mContext,final boolean isTaskStatusChange,final String basicParams) {
        dismissSyncDialog();
        if (mContext instanceof HomeActivity) {
                syncingFail=isPending(mContext);
            // A requested logout proceeds only if no task is still pending. Otherwise nothing
            // further happens. Any other value refreshes the home data.
            if (basicParams.equalsIgnoreCase("logout")) {
                if(!syncingFail){
                    performLogoutAction(mContext);
                }

            } else {
                AppManager.getInstance().refreshHomeData(mContext, "home_refresh_realm_sync", 0);
            }
        }else if(mContext instanceof TaxiActivity){
            // The taxi and task-details screens get the pending state and continue their status
            // change on the UI thread.
            final TaxiActivity taxiActivity = ((TaxiActivity) mContext);
            taxiActivity.runOnUiThread(() -> {
                taxiActivity.performChangeTaskStatus(isTaskStatusChange, basicParams,isPending(mContext));
            });
        }else if(mContext instanceof TaskDetailsActivity){
            final TaskDetailsActivity taskDetailsActivity = ((TaskDetailsActivity) mContext);
            taskDetailsActivity.runOnUiThread(() -> {
                taskDetailsActivity.performChangeTaskStatus(isTaskStatusChange, basicParams,isPending(mContext));
            });
        }
    }
    private static  void performLogoutAction(final Activity mContext){
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(mContext))
                .build();
        // The session is invalidated only on success. A failed logout leaves the user signed in.
        RestClient.getApiInterface(mContext).fleetLogout(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(mContext, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        AppManager.getInstance().invalidateSession(mContext, false);
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * True when any task row is still pending. A failed lookup also returns true, so an error
     * counts as unsynced and blocks logout.
     */
    public static boolean isPending(Context mContext) {
        boolean isPend = false;
        Realm mRealm;
        try {
            mRealm = getRealmInstance(mContext);
            RealmTask realmTask = mRealm.where(RealmTask.class).equalTo("isPending", true).findFirst();
            Log.i("Pending","=="+realmTask);
            if(realmTask==null){
              isPend = false;
            }else{
             isPend = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isPend = true;
        }
        return isPend;
    }
    /**
     * delete task from realm
     */
    private static void deleteTaskFromRealm(Context mContext, String jobId) {
        // Removes the task row plus its table cells, queued actions and statuses in one
        // transaction. The finally commits even after an exception and keeps whatever was deleted
        // up to that point. If no task row matches, the null dereference throws before the other
        // three deletions run.
        Realm mRealm = getRealmInstance(mContext);
        try {
            mRealm.beginTransaction();
            RealmTask realmTask = mRealm.where(RealmTask.class).equalTo("taskId", jobId).findFirst();
            realmTask.deleteFromRealm();

            RealmResults<RealmSubTasks> realmSubTasks = mRealm.where(RealmSubTasks.class).equalTo("jobId", jobId).findAll();
            realmSubTasks.deleteAllFromRealm();

            RealmResults<PendingActions> realmPendingActions = mRealm.where(PendingActions.class).equalTo("jobId", jobId).findAll();
            realmPendingActions.deleteAllFromRealm();

            RealmResults<RealmTaskStatuses> realmTaskStatuses = mRealm.where(RealmTaskStatuses.class).equalTo("taskId", jobId).findAll();
            realmTaskStatuses.deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRealm.commitTransaction();
            mRealm.close();
        }
    }

    /**
     * get notes
     */
    private static JSONArray getNotes(Task task) {
        // Collects note history entries of the text types whose id contains "offline". Added notes
        // send a null id so the server creates them. Updates and deletions send the id with
        // "offline" removed, so "offline42" becomes "42".
        JSONObject object;
        JSONArray array = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                TaskHistory history;
                String updatedTextId;

                for (int i = 0; i < taskHistories.size(); i++) {
                    history = taskHistories.get(i);
                    if (history.getType().equals("text_added")
                            || history.getType().equals("text_updated")
                            || history.getType().equals("text_deleted")) {
                        if (history.getId().contains("offline")) {
                            updatedTextId = history.getType().equals("text_added") ? null :
                                    history.getId().replaceAll("offline", "");

                            object = new JSONObject();
                            object.put("latitude", history.getLatitude());
                            object.put("longitude", history.getLongitude());
                            object.put("timestamp", DateUtils.getInstance().convertToLocal(history.getCreation_datetime()));
                            object.put("data", history.getDescription());
                            object.put("type", history.getType());
                            object.put("id", updatedTextId);
                            array.put(object);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * get barcode
     */
    private static JSONArray getBarcodes(Task task) {
        // Uses the same rules as getNotes for barcode history entries. It also requires hasNotes,
        // since barcodes live in the same history list.
        JSONObject object;
        JSONArray array = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                TaskHistory history;
                String updatedTextId;

                for (int i = 0; i < taskHistories.size(); i++) {
                    history = taskHistories.get(i);
                    if (history.getType().equals("barcode_added")
                            || history.getType().equals("barcode_updated")
                            || history.getType().equals("barcode_deleted")) {
                        if (history.getId().contains("offline")) {
                            updatedTextId = history.getType().equals("barcode_added") ? null :
                                    history.getId().replaceAll("offline", "");

                            object = new JSONObject();
                            object.put("latitude", history.getLatitude());
                            object.put("longitude", history.getLongitude());
                            object.put("timestamp", DateUtils.getInstance().convertToLocal(history.getCreation_datetime()));
                            object.put("data", history.getDescription());
                            object.put("type", history.getType());
                            object.put("id", updatedTextId);
                            array.put(object);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * get updated table data
     */
    private static JSONArray getTableData(Context mContext, Task task) {
        // For each shown Table field, every queued cell for that job and label is sent. A cell
        // with an empty column also gets flag 1, so row "2" with col "" becomes
        // {"row":"2","col":"","flag":1}. Any exception ends the loop, and the cells gathered so
        // far are returned.
        JSONObject jsonObject = null;
        JSONArray jsonArray = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                for (CustomField customField : task.getFields().getCustom_field()) {
                    if (customField.isShow() && customField.getData_type().equalsIgnoreCase("Table")) {
                        RealmResults<RealmSubTasks> realmSubTasks = getRealmInstance(mContext).where(RealmSubTasks.class)
                                .equalTo("jobId", task.getJob_id()).equalTo("label", customField.getLabel()).findAll();
                        if (realmSubTasks != null) {
                            for (RealmSubTasks subTasks : realmSubTasks) {
                                jsonObject = new JSONObject();
                                jsonObject.put("row", subTasks.getRow());
                                jsonObject.put("col", subTasks.getCol());
                                jsonObject.put("custom_field_label", subTasks.getLabel());
                                jsonObject.put("data", subTasks.getValue());
                                jsonObject.put("timestamp", subTasks.getTimestamp());
                                if(subTasks.getCol().equalsIgnoreCase("")){
                                    jsonObject.put("flag",1);
                                }
                                jsonArray.put(jsonObject);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * store pending action
     */
    public static void insertPendingAction(Context mContext, String jobID, int action, String reason) {
        // Queues a status change with the current time and the last known location, both stored as
        // strings. getChangedStatusesArray sends it with the next sync.
        PendingActions realmAction = new PendingActions();
        realmAction.setJobId(Utils.assign(jobID));
        realmAction.setIntendedStatus(action);
        realmAction.setReason(reason);
        String timeStamp = DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss");
        realmAction.setTimeStamp("" + timeStamp);
        realmAction.setLatitude(Double.toString(LocationUtils.LATITUDE));
        realmAction.setLongitude(Double.toString(LocationUtils.LONGITUDE));
        Realm mRealm = getRealmInstance(mContext);
        mRealm.beginTransaction();
        mRealm.copyToRealm(realmAction);
        mRealm.commitTransaction();
        mRealm.close();
    }

    /**
     * save initial task in db
     */
    public static void saveTaskInDb(Context mContext, ArrayList<Task> taskList, String date) {
        // Replaces the whole task table. Every RealmTask row is deleted first, including rows
        // still marked pending, and then each given task is inserted with the caller's date. A
        // null list leaves the table empty. Each insert has its own transaction, so one failure
        // skips only that task.
        Realm mRealm = getRealmInstance(mContext);
        try {
            mRealm.beginTransaction();
            // removes all tasks from realm
            RealmResults<RealmTask> realmTasks = mRealm.where(RealmTask.class).findAll();
            realmTasks.deleteAllFromRealm();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRealm.commitTransaction();
            mRealm.close();
        }
        if (taskList == null)
            return;

        mRealm = getRealmInstance(mContext);
        RealmTask realmTask;
        for (Task mTask : taskList) {
            realmTask = new RealmTask();
            realmTask.setTask(mTask.toString());
            realmTask.setTaskId(mTask.getJob_id());
            realmTask.setDate(date);
            realmTask.setPickupDeliveryRelationship(mTask.getPickupDeliveryRelationship());
            try {
                mRealm.beginTransaction();
                mRealm.copyToRealm(realmTask);
                mRealm.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mRealm.close();
    }

    /**
     * get the tasks saved for a date, in the order they were saved
     */
    public static ArrayList<Task> getTasksViaDate(Context mContext, String date) {
        Realm mRealm = getRealmInstance(mContext);
        // Matches the date string exactly, so it must use the same format passed to saveTaskInDb.
        RealmResults<RealmTask> realmTasks = mRealm.where(RealmTask.class).equalTo("date", date).findAll();
        ArrayList<Task> tasks = new ArrayList<>();
        Gson gson = new Gson();
        for (RealmTask realmTask : realmTasks)
            tasks.add(gson.fromJson(realmTask.getTask(), Task.class));
        return tasks;
    }

    /**
     * clear all offline data
     */
    public static void clearOfflineData(Context mContext) {
        // Empties the task, cell, action and status tables in one transaction. RealmCustomFields
        // rows are not touched.
        Realm mRealm = getRealmInstance(mContext);
        try {
            mRealm.beginTransaction();
            mRealm.where(RealmTask.class).findAll().deleteAllFromRealm();
            mRealm.where(RealmSubTasks.class).findAll().deleteAllFromRealm();
            mRealm.where(PendingActions.class).findAll().deleteAllFromRealm();
            mRealm.where(RealmTaskStatuses.class).findAll().deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRealm.commitTransaction();
            mRealm.close();
        }
    }

    private static int getTotalHitCount(Activity mActivity) {
        int hitCount = 0;
        // Counts every custom-field row, including any without a job id, plus the pending tasks.
        // getPendingTasks is called twice, and each call reads and parses all pending rows.
        RealmResults<RealmCustomFields> realmCustomFields = getRealmInstance(mActivity).where(RealmCustomFields.class).findAll();
        hitCount = realmCustomFields != null ? realmCustomFields.size() : 0;
        hitCount += getPendingTasks(mActivity) != null ? getPendingTasks(mActivity).size() : 0;
        return hitCount;
    }

    interface myInterface {
        void run();
    }


    /**
     * For a conditional dropdown or checkbox above level 0, the level is reduced by one before
     * choosing. Level 2 copies the field's parent custom field into the row's parent record, and
     * level 1 copies the field itself. Any other level sets no parent. For example, a conditional
     * field at level 2 uses level 1, while a plain field at level 2 uses its parent.
     */
    private static void addConditionalLevel(CustomField parentFiled,RealmCustomFields realmCustomFields,String insertId){
        int conditionalLevel=0;
        if(parentFiled.getConditionalLevel()>0
            && (parentFiled.getData_type().equalsIgnoreCase("Conditional-Checkbox") ||
                    parentFiled.getData_type().equalsIgnoreCase("Conditional-Dropdown"))){
            conditionalLevel=parentFiled.getConditionalLevel()-1;
        }else{
            conditionalLevel=parentFiled.getConditionalLevel();
        }
        switch (conditionalLevel) {
            case 2:
                RealmCustomFields deepConditionalField = new RealmCustomFields();
                deepConditionalField.setParentLabel(parentFiled.getParentCustomField().getParentLabel());
                deepConditionalField.setChildLabel(parentFiled.getParentCustomField().getChildLabel());
                deepConditionalField.setLabel(parentFiled.getParentCustomField().getLabel());
                deepConditionalField.setConditionalLevel(parentFiled.getParentCustomField().getConditionalLevel());
                // The parent record shares the row's insertId.
                deepConditionalField.setInsertId(insertId);
                realmCustomFields.setParentCustomField(deepConditionalField);
                break;
            case 1:
                //  for level 1
                RealmCustomFields conditionalParents = new RealmCustomFields();
                conditionalParents.setParentLabel(parentFiled.getParentLabel());
                conditionalParents.setChildLabel(parentFiled.getChildLabel());
                conditionalParents.setLabel(parentFiled.getLabel());
                conditionalParents.setConditionalLevel(parentFiled.getConditionalLevel());
                conditionalParents.setInsertId(insertId);
                realmCustomFields.setParentCustomField(conditionalParents);
                break;
        }
    }
}
