// Stand-in for Realm Java's io.realm.annotations.PrimaryKey (Realm is not served here): the field
// by which Realm.insertOrUpdate finds the stored object to update.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
