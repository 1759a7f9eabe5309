/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

/**
 * What a migration receives: access to the store's schema.
 */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
