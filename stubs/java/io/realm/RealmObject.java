// Stand-in for Realm's RealmObject (io.realm): Realm's Android build needs a native library and a
// bytecode step that no Maven build has. Models stay plain Java objects held by the in-memory store.
package io.realm;

/**
 * Field writes outside a transaction go through here; on managed objects Realm throws.
 */
public abstract class RealmObject {
    volatile boolean deleted;
    Realm.Store store;

    /** False once the object has been deleted from the store. */
    public boolean isValid() {
        return !deleted;
    }

    /** Removes the object from the store; only inside a write transaction. */
    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not in a Realm");
        }
        store.delete(this);
    }
}
