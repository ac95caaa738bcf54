/*
 * Holds static accessors for values the app keeps between runs, such as tokens, device type, login
 * and fleet data, filters, flags and timestamps. Most are get/save pairs over Prefs, keyed by a
 * fixed string and given a default when nothing is stored. It also collects device details (name,
 * OS version, an identifier, time zone offset, advertising ID) and checks the installed version
 * code against the build constant. A few values live only in static fields for the life of the
 * process. The date and time format helpers build their patterns from the fleet info that
 * AppManager returns.
 */
package com.obvalin.appdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.obvalin.BuildConfig;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.listener.AdvertisingIDListener;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.utility.AndroidAdvertisingIDUtil;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("ALL")
public class Dependencies {
    /**
     * Held only in memory, never in preferences, so it is null after a process restart until
     * setHippoBundle is called again.
     */
    private static Bundle hippoBundle;
    /**
     * Fallback used by getAppVersionName when the package manager lookup fails.
     */
    private static final String DEVICE_APP_CODE_NAME = BuildConfig.VERSION_NAME;
    /**
     * Serves two purposes: it is the fallback when the package lookup fails, and it is the value
     * the installed version code must match in getAppVersionCode.
     */
    private static final int DEVICE_APP_CODE_VERSION = BuildConfig.VERSION_CODE;
    public static final boolean isSignupAvailable = BuildConfig.IS_SIGNUP_AVAILABLE;

    public static String getAccessToken(Context context) {
        // An empty string means no token has been saved.
        return Prefs.with(context).getString("obvalin_access_token", "");
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save("obvalin_access_token", accessToken);
    }

    public static int getDeviceType(Context context) {
        // Until saveDeviceType stores a value, the build's device type constant is returned.
        return Prefs.with(context).getInt("device_type", BuildConfig.OBVALIN_ANDROID_DEVICE_TYPE);
    }

    public static void saveDeviceType(Context context, int deviceType) {
        Prefs.with(context).save("device_type", deviceType);
    }

    public static void setSignupEnable(Context context, boolean signupEnable) {
        Prefs.with(context).save("signup_enable", signupEnable);
    }

    public static boolean isSignupEnabled(Context context) {
        // Until a value is saved, the default follows the build's signup flag.
        return Prefs.with(context).getBoolean("signup_enable", isSignupAvailable);
    }

    public static long getLastRefreshTime(Context context) {
        // 0 means no refresh time has been saved yet.
        return Prefs.with(context).getLong("last_time_in_millis", 0);
    }

    public static void saveLastRefreshTime(Context context, long lastRefreshTime) {
        Prefs.with(context).save("last_time_in_millis", lastRefreshTime);
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("obvalin_device_token", "");
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save("obvalin_device_token", deviceToken);
    }
    public static String getDeviceName() {
        // Appending "" turns a null manufacturer into the text "null" instead of passing null on.
        String manufacturer = Build.MANUFACTURER + "";
        String model = Build.MODEL;
        // The manufacturer goes through Utils.capitaliseWords and is then joined to the model with
        // a single space.
        return Utils.capitaliseWords(manufacturer) + " " + model;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Tries the IMEI (or the older device id), then falls back to the secure ANDROID_ID. It
     * returns "Not Found" if both are empty. It returns "Permission not granted" when the
     * permission is missing or the outer block throws.
     */
    public static String getDeviceId(final Activity context) {
        String not_permitted = "Permission not granted";
        String not_found = "Not Found";
        if (AppManager.getInstance().isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                String id;
                // The telephony calls below need an explicit checkSelfPermission immediately
                // before them, even after the AppManager check.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return not_permitted;
                }
                final TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                if (telephonyManager == null)
                    return not_found;
                String imei = "";
                try {
                    // getImei exists from API 26 (O); older releases only offer getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = telephonyManager.getImei();
                    } else {
                        imei = telephonyManager.getDeviceId();
                    }
                } catch (Exception e) {
                }
                Log.e("imei", "=" + imei);
                if (Utils.isEmpty(imei)) {
                    id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } else {
                    id = imei;
                }
                return Utils.isEmpty(id) ? not_found : id;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // Reached both when the permission is not granted and after an exception in the outer try.
        return not_permitted;
    }

    public static long getAppVersionCode(final Activity activity) {
        long version_code = -1L;
        try {
            // If the lookup throws, the build constant is used, so the mismatch check below
            // passes.
            version_code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            version_code = DEVICE_APP_CODE_VERSION;
        }
        // A mismatch between the installed and built version codes shows a dialog that closes the
        // task's activities when tapped, and returns 0. For example, installed 4166 against built
        // 4166 returns 4166; any other installed value returns 0.
        if (version_code != DEVICE_APP_CODE_VERSION) {
            new AlertDialog.Builder(activity).message("Version Code is Invalid")
                    .listener((dialog, which) -> activity.finishAffinity()).build().show();
            return 0;
        }
        return version_code;
    }

    public static String getAppVersionName(final Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Only NameNotFoundException falls back to the build's version name.
            versionName = DEVICE_APP_CODE_NAME;
        }
        return versionName;
    }

    public static long getTimeZoneInMinutes() {
        final TimeZone timezone = TimeZone.getDefault();
        final Calendar mCal = GregorianCalendar.getInstance(timezone);
        // The offset includes daylight saving at the current instant, and integer division drops
        // seconds. Example: UTC+5:30 gives 19800000 ms / 60000 = 330.
        return timezone.getOffset(mCal.getTimeInMillis()) / (60 * 1000);
    }



    public static void saveAdvertisingID(Context context, String advertisingID) {
        Prefs.with(context).save("advertising_id", advertisingID);
    }

    public static String getAdvertisingID(Context context) {
        // Returns null when no advertising ID has been saved.
        return Prefs.with(context).getString("advertising_id", null);
    }
    /**
     * Both callbacks end by calling onSuccess, so the listener fires even when no ID was found. On
     * failure nothing is saved, so any previously stored ID stays. device_desc is added only when
     * commonParams is non-null.
     */
    public static void getAdvertisingIDWithParam(final Context context, final CommonParams.Builder commonParams, AdvertisingIDListener advertisingIDListener) {
        new AndroidAdvertisingIDUtil() {
            @Override
            public void onRetrievedID(String advertisingID, boolean isAdvertisingIDLimited) {
                saveAdvertisingID(context, advertisingID);
                if (commonParams != null)
                    commonParams.add("device_desc", getDeviceName() + ", AdvertisingID: " + advertisingID);
                if (advertisingIDListener != null)
                    advertisingIDListener.onSuccess(commonParams);
            }

            @Override
            public void onFailedToRetrieveID() {
                if (commonParams != null)
                    commonParams.add("device_desc", getDeviceName() + ", AdvertisingID: " + "Not Found");
                if (advertisingIDListener != null)
                    advertisingIDListener.onSuccess(commonParams);
            }
        }.getID(context);
    }

    /**
     * Needs the stored login data to hold at least one fleet info; only the first entry is
     * returned. The login data is read from preferences twice.
     */
    public static FleetInfo getFleetInfo(Context context) {
        if (context == null)
            return null;
        if (getLoginData(context) == null)
            return null;
        return getLoginData(context).getFleetInfo().get(0);
    }

    /**
     * Needs login data to be stored already. The whole fleet list is replaced by a one-element
     * list, and the login data is saved back.
     */
    public static void saveFleetInfo(Context context, FleetInfo fleetInfo) {
        LoginData loginData = getLoginData(context);
        ArrayList<FleetInfo> fleetList = new ArrayList<>();
        fleetList.add(fleetInfo);
        loginData.setFleetInfo(fleetList);
        saveLoginData(context, loginData);

    }

    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save("fleet_id", fleetId);
    }

    public static String getFleetId(Context context) {
        return Prefs.with(context).getString("fleet_id", null);
    }

    public static void saveLoginData(Context context, LoginData loginData) {
        Prefs.with(context).save("login_data", loginData);
    }

    public static LoginData getLoginData(Context context) {
        // Reads the object saved by saveLoginData under the same "login_data" key.
        return Prefs.with(context).getObject("login_data", LoginData.class);
    }

    public static Bundle getHippoBundle() {
        return hippoBundle;
    }

    public static void setHippoBundle(Bundle bundle) {
        hippoBundle = bundle;
    }


    /**
     * Home filters and freelance filters are kept under separate keys, so saving one does not
     * touch the other.
     */
    public static Filters getFilters(Context context) {
        return Prefs.with(context).getObject("filters_home", Filters.class);
    }

    public static void saveFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters_home", filters);
    }

    public static void saveFreelanceFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters_freelance", filters);
    }

    public static Filters getFreeLanceFilters(Context context) {
        return Prefs.with(context).getObject("filters_freelance", Filters.class);
    }





    public static Locale getLocale(Context context) {
        // Built from the language code only, with no country part.
        return new Locale(AppManager.getInstance().getLanguage(context));
    }

    /**
     * In memory only and false at startup; saveApiPrintEnabled is the only thing that changes it.
     */
    private static boolean isApiPrintEnabled;

    public static String getStringLocale(Context context) {
        // Locale's string form; for example, a language code of "it" gives "it".
        return getLocale(context) + "";
    }

    public static byte[] getUserProfileImagePath() {
        return userProfileImagePath;
    }

    public static void saveUserProfileImage(byte[] userProfileImagePath) {
        Dependencies.userProfileImagePath = userProfileImagePath;
    }

    /**
     * Raw bytes kept in a static field for the process lifetime, not in preferences.
     */
    private static byte[] userProfileImagePath;

    public static String getChannel(Context context) {
        // Returns "android" whatever the context.
        return "android";
    }

    public static boolean isStripeConnectSkipped(Context context) {
        return Prefs.with(context).getBoolean("skip_stripe_connect", false);
    }

    public static void setStripeConnectSkipped(Context context, boolean status) {
        Prefs.with(context).save("skip_stripe_connect", status);
    }

    public static String getDateFormat(Context context) {
        // Uppercase D and Y in the fleet pattern become lowercase day and year letters. For
        // example, "DD-MM-YYYY" becomes "dd-MM-yyyy". "dd-MMM-yy" is the fallback passed to
        // Utils.assign.
        return Utils.assign(AppManager.getInstance().getFleetInfo(context).getDate_format(), "dd-MMM-yy").replace('D', 'd').replace('Y', 'y');
    }

    public static String getTimeFormat(Context context) {
        return Utils.assign(AppManager.getInstance().getFleetInfo(context).getTime_format(), "hh:mm aa");
    }

    public static String getDateAndTimeFormat(Context context) {
        // The date and time patterns are joined by a space, for example "dd-MMM-yy hh:mm aa".
        String result = Dependencies.getDateFormat(context) + " " + Dependencies.getTimeFormat(context);
        return Utils.assign(result, "dd MMM, yyyy'T'hh:mm aa");
    }

    public static boolean is24HourFormat(Context context) {
        // Relies on an uppercase H (hour 0–23) in the time pattern: "HH:mm" gives true and "hh:mm
        // aa" gives false.
        return getTimeFormat(context).contains("H");
    }

    public static void saveActionType(Context context, RuleDefinationLocal ruleDefinationLocal) {
        Prefs.with(context).save("action_type", ruleDefinationLocal);
    }

    /**
     * Package-private, so only classes in this package can read the stored action type.
     */
    static RuleDefinationLocal getActionType(Context context) {
        return Prefs.with(context).getObject("action_type", RuleDefinationLocal.class);
    }

    public static void setLastLanguageUpdateTime(Context context, long lastLanguageUpdateTime) {
        Prefs.with(context).save("last_restart_time", lastLanguageUpdateTime);
    }

    public static long getLastLanguageUpdateTime(Context context) {
        // 0 means no language update time has been saved.
        return Prefs.with(context).getLong("last_restart_time", 0);
    }

    public static void setFirstLogin(Context context, boolean firstLogin) {
        Prefs.with(context).save("first_login_v2", firstLogin);
    }

    public static boolean isFirstLogin(Context context) {
        // No default is passed here, so the value falls back to whatever default Prefs.getBoolean
        // applies.
        return Prefs.with(context).getBoolean("first_login_v2");
    }

    public static void saveActivityStillStatus(Context context, boolean status) {
        Prefs.with(context).save("user_activity_status", status);
    }

    public static boolean getActivityStillStatus(Context context) {
        return Prefs.with(context).getBoolean("user_activity_status", false);
    }

    public static long getLastLocationFilterTime(Context context) {
        // When nothing is stored it returns the current time, so a first read shows zero time
        // elapsed.
        return Prefs.with(context).getLong("location_filter_last_time", System.currentTimeMillis());
    }

    public static void saveLastLocationFilterTime(Context context, long lastTime) {
        Prefs.with(context).save("location_filter_last_time", lastTime);
    }

    /**
     * Same build constant that getDeviceType returns before any device type is saved.
     */
    public static final int ANDROID = BuildConfig.OBVALIN_ANDROID_DEVICE_TYPE;

    public static void saveAccessTokenEnabled(Context context, boolean status) {
        Prefs.with(context).save("access_token_enable", status);
    }

    public static boolean isAccessTokenEnabled(Context context) {
        // Stays false until saveAccessTokenEnabled stores a value.
        return Prefs.with(context).getBoolean("access_token_enable", false);
    }

    public static void savePoolingEnabledForAnyTask(Context context, boolean status) {
        Prefs.with(context).save("pool_enable", status);
    }

    public static boolean isPoolingEnabledForAnyTask(Context context) {
        // Stays false until savePoolingEnabledForAnyTask stores a value.
        return Prefs.with(context).getBoolean("pool_enable", false);
    }

    public static boolean isApiPrintEnabled() {
        return isApiPrintEnabled;
    }

    public static void saveApiPrintEnabled(boolean apiPrintEnabled) {
        Dependencies.isApiPrintEnabled = apiPrintEnabled;
    }
}
