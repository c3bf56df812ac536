// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * A query on one model class: conditions on fields named as strings (all of them must hold), an
 * optional sort, then findAll / findAllAsync / findFirst. A field the class lacks, or a value of the
 * wrong type for the field, is refused with IllegalArgumentException.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private String[] sortFields = new String[0];
    private Sort[] sortOrders = new Sort[0];

    /**
     * Nothing here ties the query to a thread, unlike Realm, which throws IllegalStateException
     * when a query is built or run on a thread other than the one that opened its Realm.
     */
    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private enum Kind { STRING, BOOLEAN, INTEGER, DATE, OTHER }

    private static Kind kind(Class<?> type) {
        if (type == String.class) return Kind.STRING;
        if (type == boolean.class || type == Boolean.class) return Kind.BOOLEAN;
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) {
            return Kind.INTEGER;
        }
        if (type == Date.class) return Kind.DATE;
        return Kind.OTHER;
    }

    private Field field(String name, Kind expected) {
        // Only fields declared on the class itself resolve here, so a dotted link path such as
        // "owner.name" is refused as not found, whereas Realm follows links in query field names.
        Field f = RealmStore.info(clazz).field(name);
        Kind actual = kind(f.getType());
        if (actual != expected) {
            throw new IllegalArgumentException("Field '" + name + "': type mismatch. Was " + actual
                    + ", expected " + expected + ".");
        }
        return f;
    }

    private RealmQuery<E> where(String fieldName, Kind kind, Predicate<Object> test) {
        Field f = field(fieldName, kind);
        conditions.add(o -> test.test(RealmStore.get(f, o)));
        return this;
    }

    private static boolean same(Object value, Object wanted) {
        if (value instanceof Number && wanted instanceof Number) {
            return ((Number) value).longValue() == ((Number) wanted).longValue();
        }
        return value == null ? wanted == null : value.equals(wanted);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, Kind.STRING, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, Kind.BOOLEAN, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return where(fieldName, Kind.INTEGER, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return where(fieldName, Kind.STRING, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return where(fieldName, Kind.INTEGER, v -> !same(v, value));
    }

    /** The field holds one of the values. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        return where(fieldName, Kind.STRING, v -> {
            for (String value : values) {
                if (same(v, value)) return true;
            }
            return false;
        });
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return where(fieldName, Kind.INTEGER, v -> v != null && ((Number) v).longValue() <= value);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return where(fieldName, Kind.INTEGER, v -> v != null && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return where(fieldName, Kind.DATE, v -> v != null && ((Date) v).before(value));
    }

    /** A no-op: conditions are joined with AND already. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String name : fieldNames) {
            RealmStore.info(clazz).field(name);
        }
        this.sortFields = fieldNames.clone();
        this.sortOrders = sortOrders.clone();
        return this;
    }

    private List<E> matches() {
        List<E> out = new ArrayList<>();
        for (E o : store.all(clazz)) {
            boolean ok = true;
            for (Predicate<Object> c : conditions) {
                if (!c.test(o)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(o);
            }
        }
        return out;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, this::matches, sortFields, sortOrders, false);
    }

    /** Results that load on the calling thread's looper; isLoaded() tells when they have. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(store, clazz, this::matches, sortFields, sortOrders, true);
    }

    public E findFirst() {
        List<E> found = matches();
        if (found.isEmpty()) {
            return null;
        }
        if (sortFields.length > 0) {
            found.sort(RealmResults.comparator(clazz, sortFields, sortOrders));
        }
        return found.get(0);
    }
}
