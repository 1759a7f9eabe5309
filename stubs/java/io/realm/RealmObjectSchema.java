/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

import java.util.Map;

/**
 * One class of the schema: its field names with the simple name of their types.
 */
public class RealmObjectSchema {
    private final Map<String, String> fields;

    RealmObjectSchema(Map<String, String> fields) {
        this.fields = fields;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // An existing field of that name is overwritten here, while Realm throws.
        fields.put(fieldName, fieldType.getSimpleName());
        return this;
    }
}
