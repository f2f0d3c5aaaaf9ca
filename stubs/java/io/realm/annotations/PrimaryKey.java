// Stand-in for Realm's @PrimaryKey (io.realm): Realm's Android build needs a native library and a
// bytecode step that no Maven build has. Marks the field that Realm.createObject sets and keeps unique.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
}
