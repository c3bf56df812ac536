// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

/** One class of a store as a migration changes it. */
public class RealmObjectSchema {

    private final RealmStore store;
    private final String className;
    private final Class<?> type;

    RealmObjectSchema(RealmStore store, String className, Class<?> type) {
        this.store = store;
        this.className = className;
        this.type = type;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private Set<String> added() {
        return store.dynamicFields.computeIfAbsent(className, k -> new LinkedHashSet<>());
    }

    public boolean hasField(String fieldName) {
        return (type != null && RealmStore.info(type).byName.containsKey(fieldName)) || added().contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        added().add(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addField(fieldName, RealmList.class);
    }

    /** Runs the function on every object of the class. */
    @SuppressWarnings("unchecked")
    public RealmObjectSchema transform(Function function) {
        if (type != null) {
            for (Object o : store.all(type)) {
                function.apply(new DynamicRealmObject(store, (RealmObject) o));
            }
        }
        return this;
    }
}
