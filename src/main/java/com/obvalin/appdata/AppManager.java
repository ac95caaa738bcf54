package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import com.obvalin.BuildConfig;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Translation;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the session state of the signed-in agent: fleet settings, flags saved at login,
 * permissions and the activity in front.
 */
public class AppManager {
    private static AppManager appManager;

    private FleetInfo fleetInfo;
    private Activity activity;
    private boolean isFirebasePush;
    private Map<String, String> languageStrings;
    private HashMap<String, CountDownTimer> timerList;
    private NewTaskData globalNewTaskData;
    private Task currentTask;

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

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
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

    public void setFleetStatus(Context context, boolean isAvailable) {
        Prefs.with(context).save("fleet_status", isAvailable);
    }

    public boolean getFleetStatus(Context context) {
        return Prefs.with(context).getBoolean("fleet_status", false);
    }
}
