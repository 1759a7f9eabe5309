/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls. The stand-in never makes proxies, so no entity is ever an instance of this.
 */
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
