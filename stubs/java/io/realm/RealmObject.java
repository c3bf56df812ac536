// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

/**
 * Base class of the stored models. An object is unmanaged until a Realm copies it in; the copy that
 * the store keeps is managed, and stops being valid once it is deleted.
 */
public abstract class RealmObject {

    /** The store that keeps this object, or null while it is unmanaged. */
    transient RealmStore realmStore;
    transient volatile boolean realmRemoved;

    /** Unmanaged objects are always valid; managed ones until they are deleted. */
    public final boolean isValid() {
        return !realmRemoved;
    }
}
