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

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }

    /**
     * Stores the object, and as real Realm does, each stored object it links to as a row of its
     * own.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        objects(object.getClass()).add(object);
        for (Class<?> type = object.getClass(); type != RealmObject.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (!RealmObject.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    RealmObject linked = (RealmObject) field.get(object);
                    if (linked != null) copyToRealm(linked);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return object;
    }

    /**
     * Runs the transaction at once on this store, then the callback of its outcome.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            onError.onError(e);
            return;
        }
        onSuccess.onSuccess();
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(objects(clazz));
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> objects(Class<?> clazz) {
        List<RealmObject> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return (List<E>) objects;
    }
}
