// Stand-in for Realm's RealmChangeListener (io.realm): Realm's Android build needs a native library
// and a bytecode step that no Maven build has.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
