/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * The managed objects a query matched, as they were when it ran.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> objects) {
        super(objects);
        this.realm = realm;
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(this);
        RealmStore.sort(sorted, fieldName, sortOrder);
        return new RealmResults<>(realm, sorted);
    }

    /**
     * Removes these objects from the store (inside a transaction) and empties this list.
     */
    public boolean deleteAllFromRealm() {
        // Realm throws outside a write transaction, but this stub deletes anyway.
        boolean deleted = realm.store.delete(this);
        clear();
        return deleted;
    }
}
