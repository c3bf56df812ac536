// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

/** The store as a migration sees it: by class and field names. */
public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
