/*
 * Stand-in for Realm (io.realm), whose native library does not load on the JVM: a small
 * in-memory store with only the calls that this app makes.
 */
package io.realm;

import android.content.Context;

public class Realm {
    private static RealmConfiguration defaultConfiguration;

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }
}
