// Stand-in for Realm Java (io.realm), whose native library only loads on Android: see README "Stand-ins".
package io.realm;

/** Attributes of a field added in a migration. */
public enum FieldAttribute {
    REQUIRED
}
