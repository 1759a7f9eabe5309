/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls. Realm's native core does not run on a desktop JVM; this keeps the records in a
 * JSON file instead (see RealmStore).
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * One use of the store of the default configuration. All instances of a configuration share one
 * store, so a managed object is the same entity instance for every thread and instance, and
 * refresh() has nothing to do. A transaction left open is cancelled by close().
 */
public class Realm implements Closeable {
    static Context context;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private boolean inTransaction;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Like a process start: stores opened before are dropped, so the next instance reads its file.
     */
    public static void init(Context context) {
        Realm.context = context;
        RealmStore.forgetAll();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm(RealmStore.open(defaultConfiguration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Realm throws outside a write transaction, but this stub creates the object anyway.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return store.create(clazz);
    }

    /**
     * A detached deep copy: later changes to it never reach the store.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return RealmStore.copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(RealmStore.copy(object));
        }
        return copies;
    }

    public void beginTransaction() {
        // Realm throws when a write transaction is already open, but here a nested begin joins it.
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        inTransaction = false;
        store.cancel();
    }

    public void refresh() {
    }

    @Override
    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
    }
}
