// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

/** A stored object reached by field names during a migration. */
public class DynamicRealmObject {

    private final RealmStore store;
    private final RealmObject object;

    DynamicRealmObject(RealmStore store, RealmObject object) {
        this.store = store;
        this.object = object;
    }

    public void set(String fieldName, Object value) {
        Field f = RealmStore.info(object.getClass()).byName.get(fieldName);
        if (f != null) {
            store.setValue(Collections.singletonList(object), f, value);
        } else {
            store.dynamicValues.computeIfAbsent(object, k -> new HashMap<>()).put(fieldName, value);
        }
    }
}
