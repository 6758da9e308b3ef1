// Stand-in for Realm Java's io.realm.FieldAttribute (Realm is not served here).
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
