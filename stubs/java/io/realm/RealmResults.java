/*
 * Stand-in for Realm's query results (see Realm.java), in the order the objects were added.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(List<E> objects) {
        super(objects);
    }

    public boolean deleteAllFromRealm() {
        for (E object : this) object.deleteFromRealm();
        return !isEmpty();
    }
}
