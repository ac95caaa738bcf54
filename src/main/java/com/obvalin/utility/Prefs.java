/*
 * Wraps one private SharedPreferences file named by PREFS_NAME. Each with() call builds a new
 * wrapper on the application context rather than on the caller's context. Every save goes through
 * apply(), which updates memory at once and writes to disk in the background. Objects are stored
 * as Gson JSON strings and parsed back on read.
 */
package com.obvalin.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's shared preferences; objects are kept as JSON.
 */
public class Prefs {
    private static final String PREFS_NAME = "obvalin_prefs";
    private static final Gson gson = new Gson();
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Any value whose static type is not String, int, boolean or long lands here. That includes a
     * boxed Integer, which is then kept as the JSON text 5 and must be read back with getString or
     * getObject, not getInt.
     */
    public void save(String key, Object value) {
        save(key, gson.toJson(value));
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public <T> T getObject(String key, Class<T> classOfT) {
        return getObject(key, (Type) classOfT);
    }

    /**
     * Returns null when the key is absent. Pass a Gson TypeToken type for generic values such as a
     * list, since a Class loses the element type.
     */
    public <T> T getObject(String key, Type typeOfT) {
        String json = getString(key, null);
        return json == null ? null : gson.<T>fromJson(json, typeOfT);
    }
}
