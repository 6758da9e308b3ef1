// Stand-in for Realm Java's io.realm.RealmMigration (Realm is not served here).
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
