// Stand-in for Realm Java's io.realm.RealmList (Realm is not served here): a plain list of the
// objects a model holds.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
