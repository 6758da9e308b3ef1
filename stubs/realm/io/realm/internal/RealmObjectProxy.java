// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (Realm is not served here). This
// stand-in makes no proxy classes, so no model implements it.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
