/*
 * Stand-in for Realm's stored object (see Realm.java).
 */
package io.realm;

public abstract class RealmObject {

    public void deleteFromRealm() {
        Realm.getDefaultInstance().objects(getClass()).remove(this);
    }
}
