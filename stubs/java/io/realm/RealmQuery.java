/*
 * Stand-in for Realm's Java API (io.realm), written for this project; it has only the members the
 * project calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Conditions on the fields of one entity class, read by reflection. Conditions are joined by AND
 * unless or() stands between them; AND binds tighter than OR. A field path with a dot goes
 * through a list field ("users.value" matches when any element's value matches).
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldPath, String value) {
        return add(fieldPath, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldPath, Boolean value) {
        return add(fieldPath, fieldValue -> Objects.equals(fieldValue, value));
    }

    /**
     * Case-sensitive; '*' matches any run of characters and '?' any single character.
     */
    public RealmQuery<E> like(String fieldPath, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Pattern compiled = Pattern.compile(regex.toString(), Pattern.DOTALL);
        return add(fieldPath, fieldValue -> fieldValue != null && compiled.matcher((String) fieldValue).matches());
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * The results are a snapshot of the matches at the moment this runs, unlike Realm, whose
     * RealmResults are live and follow later writes to the store.
     */
    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (RealmObject object : realm.store.rows(clazz)) {
            if (matches(object)) {
                matches.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            RealmStore.sort(matches, sortField, sortOrder);
        }
        return new RealmResults<>(realm, matches);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    /**
     * A field name that does not exist is not checked here; it fails only when the query runs, as
     * an IllegalArgumentException from reading the field, unlike Realm, which rejects it when the
     * condition is added.
     */
    private RealmQuery<E> add(String fieldPath, Predicate<Object> condition) {
        String[] path = fieldPath.split("\\.");
        alternatives.get(alternatives.size() - 1).add(object -> test(object, path, 0, condition));
        return this;
    }

    private boolean matches(Object object) {
        for (List<Predicate<Object>> conditions : alternatives) {
            boolean all = true;
            for (Predicate<Object> condition : conditions) {
                if (!condition.test(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object object, String[] path, int index, Predicate<Object> condition) {
        Object value = RealmStore.read(object, path[index]);
        if (index == path.length - 1) {
            return condition.test(value);
        }
        if (value != null) {
            for (Object element : (List<?>) value) {
                if (element != null && test(element, path, index + 1, condition)) {
                    return true;
                }
            }
        }
        return false;
    }
}
