/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class and field names recorded in the store file. Records are kept as JSON, so a field added
 * here reads as its default value in older records; the schema is a record of what migrations
 * declared, not a constraint.
 */
public class RealmSchema {
    private final Map<String, Map<String, String>> classes;

    RealmSchema(Map<String, Map<String, String>> classes) {
        this.classes = classes;
    }

    public RealmObjectSchema create(String className) {
        Map<String, String> fields = new LinkedHashMap<>();
        // An existing class is replaced with an empty one here, while Realm throws.
        classes.put(className, fields);
        return new RealmObjectSchema(fields);
    }

    /**
     * Classes are implicit in this store (any entity class can hold records), so a class that has
     * no entry yet gets an empty one instead of null.
     */
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema(classes.computeIfAbsent(className, name -> new LinkedHashMap<>()));
    }
}
