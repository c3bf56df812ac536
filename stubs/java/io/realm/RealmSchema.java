// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

import java.util.LinkedHashSet;

/** The classes of a store: the model classes it holds, plus those a migration created. */
public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** The class's schema, or null when the store has no such class. */
    public RealmObjectSchema get(String className) {
        for (Class<?> type : store.modelClasses()) {
            if (type.getSimpleName().equals(className)) {
                return new RealmObjectSchema(store, className, type);
            }
        }
        if (store.dynamicFields.containsKey(className)) {
            return new RealmObjectSchema(store, className, null);
        }
        return null;
    }

    public RealmObjectSchema createWithPrimaryKeyField(String className, String primaryKeyFieldName,
                                                       Class<?> fieldType, FieldAttribute... attributes) {
        if (get(className) != null) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        store.dynamicFields.put(className, new LinkedHashSet<>());
        return new RealmObjectSchema(store, className, null).addField(primaryKeyFieldName, fieldType, attributes);
    }
}
