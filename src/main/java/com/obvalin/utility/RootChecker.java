package com.obvalin.utility;

import java.io.File;

/**
 * Tells whether the device looks rooted, for the device details sent at login.
 */
public class RootChecker {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    public static boolean getStatusOfRootedDevice() {
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
