package com.norroto.database;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

/**
 * Each branch adds only the fields that one old version lacks, and exactly one branch runs per
 * call; moving from 0 or 1 straight to the newest version gets no ssoToken field.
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
        } else if (oldVersion == 2) {
            schema.get("User")
                    .addField("ssoToken", String.class);
        }
    }
}
