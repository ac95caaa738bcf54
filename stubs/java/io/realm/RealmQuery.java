/*
 * Stand-in for Realm's query (see Realm.java): the objects of one class whose named field equals
 * a value.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> all;
    private List<E> objects;
    private boolean or;

    RealmQuery(List<E> objects) {
        // Objects are copied when the query is made, so ones added or deleted later are missed,
        // unlike Realm, which runs the query at findAll and keeps results live.
        this.all = new ArrayList<>(objects);
        this.objects = new ArrayList<>(objects);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(object -> Objects.equals(fieldValue(object, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(object -> Objects.equals(fieldValue(object, fieldName), value));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return filter(object -> fieldValue(object, fieldName) != null);
    }

    /**
     * The next condition widens the objects found so far instead of narrowing them.
     */
    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    private RealmQuery<E> filter(java.util.function.Predicate<E> condition) {
        List<E> found = objects;
        objects = new ArrayList<>();
        for (E object : all)
            if (or ? found.contains(object) || condition.test(object) : found.contains(object) && condition.test(object))
                objects.add(object);
        or = false;
        return this;
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    private static Object fieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName, e);
        }
    }
}
