// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

/** Called on the listener's thread after a write transaction changed what it watches. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
