// Stand-in for Realm Java's io.realm.RealmObject (Realm is not served here): the base class of
// the stored models.
package io.realm;

public abstract class RealmObject {
}
