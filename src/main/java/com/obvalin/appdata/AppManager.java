package com.obvalin.appdata;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.obvalin.BuildConfig;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.location.LocationReceiver;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Translation;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.receiver.UserActivityRecognitionReceiver;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the session state of the signed-in agent: fleet settings, flags saved at login,
 * permissions and the activity in front.
 */
public class AppManager {
    private static final long LOCATION_INTERVAL = 10000, PATH_UPLOAD_INTERVAL = 60000;
    private static AppManager appManager;

    private FleetInfo fleetInfo;
    private Activity activity;
    private boolean isFirebasePush;
    private Map<String, String> languageStrings;
    private HashMap<String, CountDownTimer> timerList;
    private NewTaskData globalNewTaskData;
    private TaskNotificationDialog notificationDialog;
    private Task currentTask;
    private ArrayList<List<Task>> taskGroups = new ArrayList<>();

    public static AppManager getInstance() {
        if (appManager == null)
            appManager = new AppManager();
        return appManager;
    }

    public boolean isFirebasePush() {
        return isFirebasePush;
    }

    public void setFirebasePush(boolean firebasePush) {
        isFirebasePush = firebasePush;
    }

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    /**
     * Falls back to the fleet info stored at login when none is held in memory.
     */
    public FleetInfo getFleetInfo(Context context) {
        if (fleetInfo == null)
            fleetInfo = Dependencies.getFleetInfo(context);
        return fleetInfo;
    }

    public Activity getActivity() {
        return activity;
    }

    public void resume(Activity activity) {
        this.activity = activity;
    }

    public void pause(Activity activity) {
        if (this.activity == activity)
            this.activity = null;
    }

    public void logFirebaseEvent(String event) {
        Log.i("firebase_event", event);
    }

    public void logFirebaseEvent(Context context, String event) {
        logFirebaseEvent(event);
    }

    public void logFirebaseEvent(String event, Bundle bundle) {
        Log.i("firebase_event", event + " " + bundle);
    }

    public HashMap<String, CountDownTimer> getTimerList() {
        return timerList;
    }

    public void setTimerList(HashMap<String, CountDownTimer> timerList) {
        this.timerList = timerList;
    }

    /**
     * Stops the countdowns of the offered tasks.
     */
    public void clearAllTimer() {
        if (timerList == null)
            return;
        for (CountDownTimer timer : timerList.values())
            timer.cancel();
        timerList.clear();
    }

    public NewTaskData getGlobalNewTaskData() {
        return globalNewTaskData;
    }

    public void setGlobalNewTaskData(NewTaskData globalNewTaskData) {
        this.globalNewTaskData = globalNewTaskData;
    }

    /**
     * The seconds left to answer an offered task: the server's figure until its countdown has
     * started here, then what remains of the countdown. A task whose time has run out is marked
     * expired.
     */
    public long getTimeLeftInSeconds(NewTask task) {
        if (task.getPush_time() == 0)
            return task.getTime_left_in_seconds();
        long timeLeft = Math.max(0, task.getParentJobTimer() - (System.currentTimeMillis() - task.getPush_time()) / 1000);
        task.setTimerExpired(timeLeft == 0);
        return timeLeft;
    }

    /**
     * Reloads the home screen's tasks when it is the screen in front.
     */
    public void refreshHomeData(Context context, String reason, int limit) {
        if (activity instanceof HomeActivity)
            ((HomeActivity) activity).refreshData();
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }

    /**
     * The task that was opened, when it is the one with this job id.
     */
    public Task getCurrentTask(Context context, String jobId) {
        return currentTask != null && currentTask.getJob_id().equals(jobId) ? currentTask : null;
    }

    public void setTaskGroups(ArrayList<List<Task>> taskGroups) {
        this.taskGroups = taskGroups;
    }

    /**
     * The group of linked tasks of the day that holds the task.
     */
    public ArrayList<Task> getRelatedTaskList(Context context, Task task) {
        for (List<Task> group : taskGroups) {
            for (Task groupTask : group) {
                if (task != null && groupTask.getJob_id().equals(task.getJob_id()))
                    return new ArrayList<>(group);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Work on a task is kept on the device when the fleet caches tasks and the device is offline.
     */
    public boolean isCachingRequiredForTask(Context context) {
        return isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context);
    }

    /**
     * Work on a task can be sent now or kept on the device.
     */
    public boolean isNetworkOrCacheEnableForTask(Context context) {
        return NetworkUtils.isDeviceOnline(context) || isCachingEnable(context);
    }

    /**
     * Likewise after a request failed for want of a network.
     */
    public boolean isCachingRequiredForTask(Context context, int statusCode) {
        return isCachingEnable(context) && statusCode == Codes.StatusCode.NETWORK_ERROR.getStatusCode();
    }

    /**
     * Asks the device for GPS fixes, which LocationReceiver records, sets the alarm on which
     * PathUploadReceiver uploads the recorded path, and asks for the still transitions that
     * UserActivityRecognitionReceiver acts on.
     */
    @SuppressLint("MissingPermission")
    public void restartLocationUpdateService(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        stopLocationUpdateService(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0,
                receiverIntent(context, new Intent(context, LocationReceiver.class)));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PATH_UPLOAD_INTERVAL,
                PATH_UPLOAD_INTERVAL, pathUploadIntent(context));
        List<ActivityTransition> transitions = new ArrayList<>();
        for (int transitionType : new int[]{ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT})
            transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(transitionType).build());
        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions),
                receiverIntent(context, new Intent(context, UserActivityRecognitionReceiver.class)));
    }

    /**
     * Stops the location fixes and the path uploads that restartLocationUpdateService started.
     */
    public void stopLocationUpdateService(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(receiverIntent(context, new Intent(context, LocationReceiver.class)));
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pathUploadIntent(context));
    }

    private PendingIntent pathUploadIntent(Context context) {
        return receiverIntent(context, new Intent(context, PathUploadReceiver.class).setAction("com.mapmeter.UPLOAD_PATH"));
    }

    // Mutable, as the platform adds the fix or the transitions to the intent.
    private PendingIntent receiverIntent(Context context, Intent intent) {
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * No caller reads where a status changed; the path the agent took goes up with the recorded
     * locations (PathUploadReceiver), so nothing is kept here.
     */
    public void updateTaskStatus(LatLng latLng) {
    }

    /**
     * Shows a push over the open screen while the app is in the foreground; it takes the place of
     * one still shown.
     */
    public void showNotificationDialog(Activity activity, AppNotification appNotification, String title, String message, String acceptButton) {
        dismissNotificationDialog();
        notificationDialog = new TaskNotificationDialog(activity, appNotification, title, message, acceptButton);
        notificationDialog.show();
    }

    public void dismissNotificationDialog() {
        if (notificationDialog != null)
            notificationDialog.dismiss();
        notificationDialog = null;
    }

    public int getLocationMode(Context context) {
        return Prefs.with(context).getInt("location_mode", 0);
    }

    public int getMapStyleApp(Context context) {
        return BuildConfig.MAP_COLOR_THEME;
    }

    public boolean getSetting(Context context, String key) {
        return Prefs.with(context).getBoolean(key, false);
    }

    /**
     * Uploads a file to the folder of the app's file store and reports its address.
     */
    public void updateImage(Context context, String path, String folder, AWSUploadListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        Request request = new Request.Builder().url(Config.getServerUrl(context) + "upload/" + BuildConfig.S3_BUCKET + "/" + folder).post(body).build();
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                handler.post(() -> listener.onError(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                String url = response.isSuccessful() && response.body() != null ? response.body().string() : null;
                handler.post(() -> {
                    if (url == null) listener.onError("status " + response.code());
                    else listener.onUploaded(url);
                });
            }
        });
    }

    public boolean isEnglishLanguage(Context context) {
        return getLanguage(context).startsWith("en");
    }

    /**
     * The fleet's word for a task.
     */
    public String callTaskas(Context context) {
        FleetInfo fleetInfo = getFleetInfo(context);
        return fleetInfo == null ? Restring.getString(context, R.string.task_en) : fleetInfo.getTaskName(context);
    }

    public boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when every permission is granted; otherwise asks for the missing ones under the
     * request code, with the message shown where the user denied them before.
     */
    public boolean askUserToGrantPermission(Activity activity, String permission, String message, int requestCode) {
        return askUserToGrantPermission(activity, new String[]{permission}, message, requestCode);
    }

    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String message, int requestCode) {
        boolean isGranted = true;
        boolean showRationale = false;
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                isGranted = false;
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (isGranted)
            return true;
        if (showRationale)
            Utils.snackBar(activity, message);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    public void saveCredentials(Activity activity, String email) {
        Prefs.with(activity).save("credentials_email", email);
    }

    public void loadCredentials(Activity activity, MaterialEditText etEmail) {
        etEmail.setText(Prefs.with(activity).getString("credentials_email", ""));
    }

    /**
     * Clears the stored session and returns to the sign-in screen; an expired session says so.
     */
    public void invalidateSession(Activity activity, boolean isSessionExpired) {
        Dependencies.saveAccessToken(activity, "");
        Prefs.with(activity).remove("login_data");
        setLoggedIn(activity, false);
        RealmOperations.clearOfflineData(activity);
        fleetInfo = null;
        if (isSessionExpired)
            Utils.snackBar(activity, Restring.getString(activity, R.string.session_expired_text));
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.putExtra("manual_logout", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    public void setLanguageStrings(Activity activity, Translation translation, String language) {
        languageStrings = translation.getStrings();
        Prefs.with(activity).save("language", language);
        Prefs.with(activity).save("language_strings", languageStrings);
    }

    public Map<String, String> getLanguageStrings(Context context) {
        if (languageStrings == null)
            languageStrings = Prefs.with(context).getObject("language_strings", new TypeToken<HashMap<String, String>>() {
            }.getType());
        return languageStrings;
    }

    public String getLanguage(Context context) {
        return Prefs.with(context).getString("language", BuildConfig.APPLICATION_LANGUAGE);
    }

    public void setLoggedIn(Context context, boolean isLoggedIn) {
        Prefs.with(context).save("is_logged_in", isLoggedIn);
    }

    public boolean isLoggedIn(Context context) {
        return Prefs.with(context).getBoolean("is_logged_in", false);
    }

    public void setLocationMode(Context context, int locationMode) {
        Prefs.with(context).save("location_mode", locationMode);
    }

    public void setRouting(Context context, boolean isRouting) {
        Prefs.with(context).save("routing", isRouting);
    }

    public void setInvoicingModule(Context context, boolean isInvoicing) {
        Prefs.with(context).save("invoicing_module", isInvoicing);
    }

    public void setCaching(Context context, boolean isCaching) {
        Prefs.with(context).save("caching", isCaching);
    }

    public boolean isCachingEnable(Context context) {
        return Prefs.with(context).getBoolean("caching", false);
    }

    public void setUdpMode(Context context, boolean isUdpEnable) {
        Prefs.with(context).save("udp_mode", isUdpEnable);
    }

    /**
     * Saves whether the agent is available, and tracks their location while they are.
     */
    public void setFleetStatus(Context context, boolean isAvailable) {
        Prefs.with(context).save("fleet_status", isAvailable);
        if (isAvailable)
            restartLocationUpdateService(context);
        else
            stopLocationUpdateService(context);
    }

    public boolean getFleetStatus(Context context) {
        return Prefs.with(context).getBoolean("fleet_status", false);
    }
}
