// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * The in-memory database behind one configuration path: a table of managed objects per model
 * class, a primary-key index, one write lock shared by every thread, an undo journal so that a
 * cancelled transaction leaves no trace, and the live results that each commit refreshes.
 */
final class RealmStore {

    /**
     * Stores live only in this map for the life of the process and nothing is written to the path,
     * unlike Realm, which keeps its data in a file that survives restarts.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final String path;
    long schemaVersion;
    final ReentrantLock writeLock = new ReentrantLock();

    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, Map<Object, RealmObject>> primaryKeys = new HashMap<>();
    /** Fields and classes added by a migration that have no Java field behind them. */
    final Map<String, Set<String>> dynamicFields = new LinkedHashMap<>();
    final Map<RealmObject, Map<String, Object>> dynamicValues = new IdentityHashMap<>();
    /** By reference: results are lists, equal while they hold the same objects. */
    private final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();

    private List<Runnable> undo;
    private Set<Class<?>> touched;

    private RealmStore(String path, long schemaVersion) {
        this.path = path;
        this.schemaVersion = schemaVersion;
    }

    /** Finds or creates the store of a configuration and brings it to its schema version. */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(configuration.path);
            if (store == null) {
                store = new RealmStore(configuration.path, configuration.schemaVersion);
                STORES.put(configuration.path, store);
                return store;
            }
        }
        store.writeLock.lock();
        try {
            long old = store.schemaVersion;
            if (configuration.schemaVersion < old) {
                throw new IllegalArgumentException(String.format(
                        "Provided schema version %d is less than last set version %d.", configuration.schemaVersion, old));
            }
            if (configuration.schemaVersion > old) {
                if (configuration.migration != null) {
                    store.beginWrite();
                    try {
                        configuration.migration.migrate(new DynamicRealm(store), old, configuration.schemaVersion);
                    } catch (RuntimeException e) {
                        store.rollback();
                        throw e;
                    }
                    store.commit();
                } else if (configuration.deleteRealmIfMigrationNeeded) {
                    store.clear();
                } else {
                    // Realm throws RealmMigrationNeededException here, and also when the model
                    // classes changed while the version stayed the same; this stub throws
                    // IllegalStateException and compares version numbers only.
                    throw new IllegalStateException("Migration is required due to the following errors:\n"
                            + "- Schema version changed from " + old + " to " + configuration.schemaVersion);
                }
                store.schemaVersion = configuration.schemaVersion;
            }
        } finally {
            store.writeLock.unlock();
        }
        return store;
    }

    // ---- model classes ----

    static final class ModelInfo {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;

        ModelInfo(Class<?> type) {
            this.type = type;
            // Fields of superclasses are collected too, though Realm does not allow a model class
            // to extend another model class.
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Ignore.class)
                            || f.isSynthetic() || byName.containsKey(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                    byName.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = f;
                    }
                }
            }
        }

        Field field(String name) {
            Field f = byName.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'.");
            }
            return f;
        }
    }

    private static final Map<Class<?>, ModelInfo> INFO = new ConcurrentHashMap<>();

    static ModelInfo info(Class<?> type) {
        return INFO.computeIfAbsent(type, ModelInfo::new);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class '" + type.getName() + "' needs a no-argument constructor", e);
        }
    }

    static Class<?> elementType(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    Set<Class<?>> modelClasses() {
        synchronized (this) {
            return new HashSet<>(tables.keySet());
        }
    }

    // ---- transactions ----

    void beginWrite() {
        undo = new ArrayList<>();
        touched = new HashSet<>();
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread() || undo == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** Ends the transaction and refreshes every live result, notifying those whose data changed. */
    void commit() {
        Set<Class<?>> changed = touched;
        undo = null;
        touched = null;
        List<RealmResults<?>> results = new ArrayList<>();
        synchronized (this) {
            for (WeakReference<RealmResults<?>> ref : liveResults) {
                RealmResults<?> live = ref.get();
                if (live != null) {
                    results.add(live);
                }
            }
            liveResults.removeIf(ref -> ref.get() == null);
        }
        for (RealmResults<?> r : results) {
            r.storeChanged(changed);
        }
    }

    void rollback() {
        List<Runnable> steps = undo;
        undo = null;
        touched = null;
        synchronized (this) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                steps.get(i).run();
            }
        }
    }

    void register(RealmResults<?> results) {
        synchronized (this) {
            liveResults.add(new WeakReference<>(results));
        }
    }

    void unregister(RealmResults<?> results) {
        synchronized (this) {
            liveResults.removeIf(ref -> ref.get() == results);
        }
    }

    // ---- reads ----

    @SuppressWarnings("unchecked")
    <E> List<E> all(Class<E> type) {
        synchronized (this) {
            List<RealmObject> table = tables.get(type);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        }
    }

    private List<RealmObject> table(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
            primaryKeys.put(type, new HashMap<>());
        }
        return table;
    }

    // ---- writes ----

    /** Copies an object graph in; objects with a primary key already stored are overwritten. */
    @SuppressWarnings("unchecked")
    <E> E copyOrUpdate(E object, Map<Object, Object> done) {
        checkInTransaction();
        RealmObject source = (RealmObject) object;
        if (source.realmStore == this) {
            if (source.realmRemoved) {
                throw new IllegalArgumentException("Only valid managed objects can be copied.");
            }
            return object;
        }
        Object already = done.get(source);
        if (already != null) {
            return (E) already;
        }
        Class<?> type = source.getClass();
        ModelInfo info = info(type);
        RealmObject target;
        boolean created;
        synchronized (this) {
            table(type);
            // A class without @PrimaryKey always gets a new stored object here, whereas Realm's
            // copyToRealmOrUpdate refuses such a class with IllegalArgumentException.
            Object key = info.primaryKey == null ? null : get(info.primaryKey, source);
            target = info.primaryKey == null ? null : primaryKeys.get(type).get(key);
            created = target == null;
            if (created) {
                target = (RealmObject) newInstance(type);
                target.realmStore = this;
                insert(type, info, target, key);
            }
        }
        done.put(source, target);
        touched.add(type);
        for (Field f : info.fields) {
            Object value = get(f, source);
            Object current = get(f, target);
            if (value instanceof RealmList) {
                List<Object> items = new ArrayList<>();
                for (Object item : (RealmList<?>) value) {
                    items.add(item instanceof RealmObject ? copyOrUpdate(item, done) : item);
                }
                if (current instanceof RealmList && ((RealmList<?>) current).store == this) {
                    RealmList<Object> list = (RealmList<Object>) current;
                    List<Object> before = list.snapshot();
                    list.replace(items);
                    undo.add(() -> list.replace(before));
                    continue;
                }
                RealmList<Object> list = new RealmList<>();
                list.replace(items);
                list.makeManaged(this, elementType(f));
                value = list;
            } else if (value instanceof RealmObject) {
                value = copyOrUpdate(value, done);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            if (!created) {
                RealmObject stored = target;
                undo.add(() -> set(f, stored, current));
            }
            set(f, target, value);
        }
        return (E) target;
    }

    private void insert(Class<?> type, ModelInfo info, RealmObject target, Object key) {
        tables.get(type).add(target);
        if (info.primaryKey != null) {
            primaryKeys.get(type).put(key, target);
        }
        undo.add(() -> {
            List<RealmObject> table = tables.get(type);
            table.remove(indexOf(table, target));
            if (info.primaryKey != null) {
                primaryKeys.get(type).remove(key);
            }
            target.realmRemoved = true;
        });
    }

    private static int indexOf(List<RealmObject> table, RealmObject o) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    /** Records how to undo a change made outside the store, such as to a managed list. */
    void journal(Runnable step, Class<?> type) {
        undo.add(step);
        if (type != null) {
            touched.add(type);
        }
    }

    /** Sets one field on managed objects. */
    void setValue(Collection<? extends RealmObject> objects, Field f, Object value) {
        checkInTransaction();
        for (RealmObject o : objects) {
            Object before = get(f, o);
            undo.add(() -> set(f, o, before));
            set(f, o, value);
            touched.add(o.getClass());
        }
    }

    /** Removes objects from their tables and from every list and link that points at them. */
    void delete(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        synchronized (this) {
            for (RealmObject o : gone) {
                Class<?> type = o.getClass();
                ModelInfo info = info(type);
                List<RealmObject> table = table(type);
                int index = indexOf(table, o);
                if (index < 0) {
                    continue;
                }
                table.remove(index);
                Object key = info.primaryKey == null ? null : get(info.primaryKey, o);
                if (info.primaryKey != null) {
                    primaryKeys.get(type).remove(key);
                }
                o.realmRemoved = true;
                touched.add(type);
                undo.add(() -> {
                    table.add(Math.min(index, table.size()), o);
                    if (info.primaryKey != null) {
                        primaryKeys.get(type).put(key, o);
                    }
                    o.realmRemoved = false;
                });
            }
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                ModelInfo info = info(entry.getKey());
                for (RealmObject holder : entry.getValue()) {
                    unlink(info, holder, gone);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void unlink(ModelInfo info, RealmObject holder, Set<RealmObject> gone) {
        for (Field f : info.fields) {
            Object value = get(f, holder);
            if (value instanceof RealmObject && gone.contains(value)) {
                set(f, holder, null);
                undo.add(() -> set(f, holder, value));
                touched.add(holder.getClass());
            } else if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                List<Object> before = list.snapshot();
                List<Object> after = new ArrayList<>(before);
                if (after.removeIf(gone::contains)) {
                    list.replace(after);
                    undo.add(() -> list.replace(before));
                    touched.add(holder.getClass());
                }
            }
        }
    }

    void clear() {
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject o : table) {
                    o.realmRemoved = true;
                }
            }
            tables.clear();
            primaryKeys.clear();
            dynamicFields.clear();
            dynamicValues.clear();
        }
    }

    /** Detached deep copy of managed objects. */
    @SuppressWarnings("unchecked")
    static <E> E copyFrom(E object, Map<Object, Object> done) {
        RealmObject source = (RealmObject) object;
        if (source.realmStore == null || source.realmRemoved) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        Object already = done.get(source);
        if (already != null) {
            return (E) already;
        }
        ModelInfo info = info(source.getClass());
        RealmObject copy = (RealmObject) newInstance(source.getClass());
        done.put(source, copy);
        for (Field f : info.fields) {
            Object value = get(f, source);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmObject ? copyFrom(item, done) : item);
                }
                value = list;
            } else if (value instanceof RealmObject) {
                value = copyFrom(value, done);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            set(f, copy, value);
        }
        return (E) copy;
    }
}
