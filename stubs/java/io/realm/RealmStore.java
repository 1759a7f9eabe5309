/*
 * Stand-in for Realm's Java API (io.realm), written for this project; not a Realm class, but the
 * object store behind the stand-in's Realm instances.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The records of one configuration, shared by every Realm instance and thread of the process.
 * Managed objects are the entity instances held here. The file (JSON) holds the schema version,
 * the schema that migrations declared, and the records of each class under its simple name:
 * {"schemaVersion": 3, "schema": {"User": {"login": "String"}}, "records": {"User": [{...}]}}.
 * Records of a class are turned into objects when that class is first used.
 * <p>
 * One write transaction at a time (a lock that the transaction holds until commit or cancel);
 * reads take no lock and see the objects as they are. A transaction saves the state of every
 * object when it begins; cancel writes that state back into the same instances, so references
 * held elsewhere stay managed. A nested begin on the same thread joins the transaction already
 * open: only the outermost commit saves and only the outermost cancel rolls back.
 */
final class RealmStore {
    static final Gson GSON = new Gson();
    private static final Type SCHEMA_TYPE = new TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>>() { }.getType();
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    private final File file;
    private final ReentrantLock writeLock = new ReentrantLock();
    private long schemaVersion;
    private Map<String, Map<String, String>> schema = new LinkedHashMap<>();
    private final Map<String, JsonArray> unread = new LinkedHashMap<>();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    /** State at the start of the open transaction; null outside one. */
    private Map<Class<?>, Saved> saved;

    static synchronized RealmStore open(RealmConfiguration configuration) {
        return STORES.computeIfAbsent(configuration.file.getAbsolutePath(), path -> new RealmStore(configuration));
    }

    static synchronized void forgetAll() {
        STORES.clear();
    }

    /**
     * Reads the file, or writes a new one; runs the migration when the file's version is older.
     */
    private RealmStore(RealmConfiguration configuration) {
        file = configuration.file;
        if (!file.exists()) {
            schemaVersion = configuration.schemaVersion;
            save();
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        schemaVersion = root.get("schemaVersion").getAsLong();
        if (root.has("schema")) {
            schema = GSON.fromJson(root.get("schema"), SCHEMA_TYPE);
        }
        if (root.has("records")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("records").entrySet()) {
                unread.put(entry.getKey(), entry.getValue().getAsJsonArray());
            }
        }
        // A file written with a newer version than the configured one opens as is here, while
        // Realm throws. A missing migration gives a NullPointerException here, while Realm throws
        // RealmMigrationNeededException.
        if (schemaVersion < configuration.schemaVersion) {
            configuration.migration.migrate(new DynamicRealm(new RealmSchema(schema)), schemaVersion, configuration.schemaVersion);
            schemaVersion = configuration.schemaVersion;
            save();
        }
    }

    synchronized List<RealmObject> rows(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    <E extends RealmObject> E create(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        prepare(object);
        synchronized (this) {
            table(clazz).add(object);
        }
        return object;
    }

    /**
     * A deleted object stays readable and writable here, only detached from the store, while Realm
     * invalidates it so that any access throws.
     */
    synchronized boolean delete(Collection<? extends RealmObject> objects) {
        boolean deleted = false;
        for (RealmObject object : objects) {
            deleted |= table(object.getClass()).remove(object);
        }
        return deleted;
    }

    /**
     * Reads take no lock, so other threads see uncommitted changes at once. Realm keeps each
     * instance on its own version until commit and refresh.
     */
    void begin() {
        writeLock.lock();
        if (writeLock.getHoldCount() == 1) {
            synchronized (this) {
                saved = new HashMap<>();
                for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                    saved.put(entry.getKey(), new Saved(entry.getValue()));
                }
            }
        }
    }

    void commit() {
        try {
            if (writeLock.getHoldCount() == 1) {
                synchronized (this) {
                    saved = null;
                    save();
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Objects created in the cancelled transaction leave the table but stay usable here, while
     * Realm invalidates them.
     */
    void cancel() {
        try {
            if (writeLock.getHoldCount() == 1) {
                synchronized (this) {
                    for (Map.Entry<Class<?>, Saved> entry : saved.entrySet()) {
                        entry.getValue().restore(entry.getKey(), tables.get(entry.getKey()));
                    }
                    saved = null;
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The live list of a class's objects; called holding this store's monitor.
     */
    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            JsonArray records = unread.remove(clazz.getSimpleName());
            if (records != null) {
                for (JsonElement record : records) {
                    RealmObject object = (RealmObject) GSON.fromJson(record, clazz);
                    prepare(object);
                    table.add(object);
                }
            }
            tables.put(clazz, table);
            if (saved != null) {
                saved.put(clazz, new Saved(table));
            }
        }
        return table;
    }

    private void save() {
        JsonObject records = new JsonObject();
        for (Map.Entry<String, JsonArray> entry : unread.entrySet()) {
            records.add(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            records.add(entry.getKey().getSimpleName(), GSON.toJsonTree(entry.getValue()));
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        root.add("schema", GSON.toJsonTree(schema));
        root.add("records", records);
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            Files.write(temp.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copy(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    static Object read(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field '" + fieldName + "' in " + object.getClass().getSimpleName(), e);
        }
    }

    /**
     * Stable; null sorts before any value.
     */
    @SuppressWarnings("unchecked")
    static <E> void sort(List<E> objects, String fieldName, Sort sortOrder) {
        Comparator<E> ascending = (a, b) -> {
            Comparable<Object> x = (Comparable<Object>) read(a, fieldName);
            Object y = read(b, fieldName);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x.compareTo(y);
        };
        objects.sort(sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending);
    }

    /**
     * A managed object always has its list fields.
     */
    private static void prepare(Object object) {
        try {
            for (Field field : object.getClass().getDeclaredFields()) {
                if (field.getType() == RealmList.class) {
                    field.setAccessible(true);
                    if (field.get(object) == null) {
                        field.set(object, new RealmList<>());
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A class's objects and their field values when a transaction began.
     */
    private static final class Saved {
        private final List<RealmObject> members;
        private final JsonArray states;

        Saved(List<RealmObject> table) {
            members = new ArrayList<>(table);
            states = GSON.toJsonTree(members).getAsJsonArray();
        }

        void restore(Class<?> clazz, List<RealmObject> table) {
            table.clear();
            table.addAll(members);
            try {
                for (int i = 0; i < members.size(); i++) {
                    Object state = GSON.fromJson(states.get(i), clazz);
                    for (Field field : clazz.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            field.set(members.get(i), field.get(state));
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
