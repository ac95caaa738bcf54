/*
 * Stand-in for Realm (io.realm), whose native library does not load on the JVM: a small
 * in-memory store with only the calls that this app makes. Objects of each class are kept in the
 * order they were added.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private static final Realm realm = new Realm();
    private final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    public static void init(Context context) {
        realm.store.clear();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(objects(clazz));
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> objects(Class<E> clazz) {
        List<RealmObject> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return (List<E>) objects;
    }
}
