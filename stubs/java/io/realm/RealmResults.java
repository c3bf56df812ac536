// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Live results of a query. A commit on the owning thread updates them at once; a commit on another
 * thread reaches them through the owning thread's looper, as do the change listeners, which are
 * called after each commit that touched their class or changed what the results hold.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> type;
    private final Callable<List<E>> source;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private final Thread owner = Thread.currentThread();
    private final Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> snapshot = Collections.emptyList();
    private volatile boolean loaded;

    RealmResults(RealmStore store, Class<E> type, Callable<List<E>> source, String[] sortFields, Sort[] sortOrders,
                 boolean async) {
        this.store = store;
        this.type = type;
        this.source = source;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
        if (type != null) {
            for (String field : sortFields) {
                RealmStore.info(type).field(field);
            }
        }
        // On a thread without a looper this stub runs the query at once and marks the results
        // loaded, unlike Realm, which throws IllegalStateException when an asynchronous query is
        // started on such a thread.
        if (async && handler != null) {
            handler.post(() -> {
                refresh();
                loaded = true;
                notifyListeners();
            });
        } else {
            refresh();
            loaded = true;
        }
        store.register(this);
    }

    /** Re-runs the query; true when the objects held changed. */
    private boolean refresh() {
        List<E> next;
        try {
            next = new ArrayList<>(source.call());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (sortFields.length > 0) {
            next.sort(comparator(type, sortFields, sortOrders));
        }
        List<E> before = snapshot;
        snapshot = next;
        if (before.size() != next.size()) {
            return true;
        }
        for (int i = 0; i < next.size(); i++) {
            if (before.get(i) != next.get(i)) {
                return true;
            }
        }
        return false;
    }

    void storeChanged(Set<Class<?>> touched) {
        if (!loaded) {
            return;
        }
        boolean mine = type == null || touched.contains(type);
        if (handler == null || Thread.currentThread() == owner) {
            boolean changed = refresh();
            if (handler != null && (changed || mine) && !listeners.isEmpty()) {
                handler.post(this::notifyListeners);
            }
        } else {
            handler.post(() -> {
                if (refresh() || mine) {
                    notifyListeners();
                }
            });
        }
    }

    private void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    static Comparator<Object> comparator(Class<?> type, String[] fields, Sort[] orders) {
        Comparator<Object> result = null;
        for (int i = 0; i < fields.length; i++) {
            Field f = RealmStore.info(type).field(fields[i]);
            Comparator<Object> c = (a, b) -> compareValues(RealmStore.get(f, a), RealmStore.get(f, b));
            if (orders[i] == Sort.DESCENDING) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    /** Nulls first; strings case-insensitively, then by case; numbers by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            int c = String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        if (a instanceof Number && !(a instanceof Double || a instanceof Float)) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public E get(int index) {
        // Any thread may read these results in this stub, whereas Realm throws
        // IllegalStateException when results are read from a thread other than the one that
        // created them.
        return snapshot.get(index);
    }

    @Override
    public int size() {
        return snapshot.size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(snapshot).iterator();
    }

    /** False until an asynchronous query has run. */
    public boolean isLoaded() {
        return loaded;
    }

    /** The same results ordered on a field. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(store, type, source, new String[]{fieldName}, new Sort[]{sortOrder}, !loaded);
    }

    /** Deletes every object held; needs a write transaction. */
    @SuppressWarnings("unchecked")
    public boolean deleteAllFromRealm() {
        List<E> objects = snapshot;
        if (objects.isEmpty()) {
            return false;
        }
        store.delete((List<RealmObject>) objects);
        refresh();
        return true;
    }

    /** Sets a boolean field on every object held; needs a write transaction. */
    @SuppressWarnings("unchecked")
    public void setBoolean(String fieldName, boolean value) {
        Field f = RealmStore.info(type).field(fieldName);
        if (f.getType() != boolean.class && f.getType() != Boolean.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a boolean.");
        }
        store.setValue((List<RealmObject>) snapshot, f, value);
        refresh();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (handler == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }
}
