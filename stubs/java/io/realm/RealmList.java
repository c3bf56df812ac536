// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A list field of a model. Unmanaged it is a plain list; once its object is stored it is managed:
 * changing it then needs a write transaction, objects added to it are copied into the store, and
 * readers iterate a consistent snapshot while a transaction replaces the contents.
 */
public class RealmList<E> extends AbstractList<E> {

    private volatile List<E> items = new ArrayList<>();
    RealmStore store;
    private Class<?> elementType;

    public RealmList() {
    }

    void makeManaged(RealmStore store, Class<?> elementType) {
        this.store = store;
        this.elementType = elementType;
    }

    List<E> snapshot() {
        return new ArrayList<>(items);
    }

    void replace(List<E> contents) {
        items = new ArrayList<>(contents);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public void add(int index, E element) {
        if (store == null) {
            items.add(index, element);
            return;
        }
        List<E> next = snapshot();
        next.add(index, managed(element));
        change(next);
    }

    @Override
    public E set(int index, E element) {
        if (store == null) {
            return items.set(index, element);
        }
        List<E> next = snapshot();
        E old = next.set(index, managed(element));
        change(next);
        return old;
    }

    @Override
    public E remove(int index) {
        if (store == null) {
            return items.remove(index);
        }
        List<E> next = snapshot();
        E old = next.remove(index);
        change(next);
        return old;
    }

    private E managed(E element) {
        store.checkInTransaction();
        return element instanceof RealmObject ? store.copyOrUpdate(element, new IdentityHashMap<>()) : element;
    }

    private void change(List<E> next) {
        store.checkInTransaction();
        List<E> before = items;
        store.journal(() -> items = before, elementType);
        items = next;
    }

    /** The elements sorted on a field, as results that follow later changes of the list. */
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        return new RealmResults<>(store, (Class<E>) elementType, this::snapshot,
                new String[]{fieldName}, new Sort[]{sortOrder}, false);
    }
}
