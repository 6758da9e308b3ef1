// Stand-in for Realm Java's io.realm.DynamicRealm (Realm is not served here): what a migration
// is handed, with the schema of the store being migrated.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
