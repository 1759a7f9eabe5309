/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

/**
 * Runs when a store was last written with a schema version older than the configured one.
 */
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
