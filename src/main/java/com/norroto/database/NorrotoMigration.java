package com.norroto.database;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

/**
 * Brings "User" from any older version to the newest: version 0 or 1 first gets what it lacks up
 * to version 2, then every version before 3 gets the ssoToken field.
 */
public class NorrotoMigration implements RealmMigration {
    /*
     * @see io.realm.RealmMigration#migrate(io.realm.DynamicRealm, long, long)
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        // Version 0 already gets "json" here, because branch 1 is skipped once this branch runs.
        if (oldVersion == 0) {
            schema.create("User")
                    .addField("login", String.class)
                    .addField("password", String.class)
                    .addField("autoLogin", boolean.class)
                    .addField("json", String.class);
        } else if (oldVersion == 1) {
            schema.get("User")
                    .addField("json", String.class);
        }
        if (oldVersion <= 2) {
            schema.get("User")
                    .addField("ssoToken", String.class);
        }
    }
}
