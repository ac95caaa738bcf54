/*
 * Picks the backend base URL the app talks to, using a mode name kept in preferences, and exposes
 * a few static flags taken from build constants. getServerUrl reads the stored mode name first.
 * For the manual mode it returns a separately stored URL. Otherwise it resolves a mode through
 * getCurrentAppMode, which also writes the resolved name back to preferences.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.os.Build;

import com.obvalin.BuildConfig;
import com.obvalin.utility.Prefs;

public class Config {

    /**
     * Starts from the build flag when the class loads, but it is not final, so code can change it
     * at runtime.
     */
    public static boolean isWhiteLabel = BuildConfig.IS_WHITELABEL_APP;

    public static boolean isPunched = false;
    /**
     * Read once when the class loads, from the platform's running API level.
     */
    public static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;

    // This variable is responsible to enable and disable logs
    public static final boolean SAVE_LOG_FILES = false;

    /**
     * Each constant carries a base server URL. The constant's name() is what gets stored as the
     * mode, so renaming a constant breaks values already saved.
     */
    public enum AppMode {
        APP("https://api.backend.example/", "app"),
        BETA("https://beta-api.backend.example:444/", "beta"),
        NADEEM("https://dev1-api.backend.example:444/", "test"),
        ANKITA("https://dev2-api-8061.backend.example:444", "test"),
        NEHA("https://api-2702.backend.example:444/", "test"),
        VAIBHAW("https://api-7033.backend.example:444/", "test"),
        TEST_8099("https://test-api-8099.backend.example:444/", "test"),
        TEST_7009("https://test-api-7009.backend.example:444/", "test"),
        TEST_2220("https://test-api-2220.backend.example:444/", "test"),
        TEST_3022("https://test-api-3022.backend.example:444/", "test"),
        TEST_3027("https://test-api-3027.backend.example:444/", "test"),

        /**
         * getServerUrl never returns this URL for the manual mode; it reads the URL stored under
         * "obvalin_app_manual_mode" instead.
         */
        MANUAL("https://dev3-api.backend.example:444/", "manual");

        private final String serverUrl;

        AppMode(String serverUrl, String appName) {
            this.serverUrl = serverUrl;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }

    private static AppMode getDefaultAppMode() {
        return AppMode.APP;
    }

    /**
     * This method automatically sets the Appmode to default if build is a release build
     */
    private static AppMode getCurrentAppMode(Context context) {
        // isRelease returns true, so the default mode is always chosen here and then saved,
        // overwriting any other stored mode name.
        AppMode appMode = isRelease() ? getDefaultAppMode() : getAppMode(context);
        setAppMode(context, appMode.name());
        return appMode;
    }

    private static boolean isAutomatedBuild() {
        return BuildConfig.IS_AUTOMATED_BUILD;
    }

    public static boolean isRelease() {
        return true;
    }

    public static String getServerUrl(Context context) {
        // The match ignores case, so a stored "manual" also selects this branch. This branch skips
        // getCurrentAppMode, so a stored manual mode is not reset.
        if (getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name())) {
            // When no manual URL is stored, the default mode's URL is used.
            return Prefs.with(context).getString("obvalin_app_manual_mode", getDefaultAppMode().getServerUrl());
        }
        return getCurrentAppMode(context).getServerUrl();
    }

    public static void setAppMode(Context context, String mode) {
        Prefs.with(context).save("obvalin_app_mode", mode);
    }

    private static AppMode getAppMode(Context context) {
        // valueOf needs the stored name to match a constant name exactly, or it throws
        // IllegalArgumentException.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        // Returns "APP" when no mode has been stored yet.
        return Prefs.with(context).getString("obvalin_app_mode", getDefaultAppMode().name());
    }

}
