// Stand-in for Realm's RealmQuery (io.realm): Realm's Android build needs a native library and a
// bytecode step that no Maven build has. Conditions read the models' fields by reflection.
package io.realm;

import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private Predicate<E> filter = e -> true;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return match(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return match(field, value);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return match(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return match(field, value);
    }

    private RealmQuery<E> match(String field, Object value) {
        // Only checks that the field exists; Realm also rejects a value whose type differs from
        // the field's.
        Realm.field(clazz, field);
        Predicate<E> before = filter;
        filter = e -> before.test(e) && Realm.sameValue(Realm.get(e, field), value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, filter, null);
    }

    /** The first match, or null when none. */
    public E findFirst() {
        List<E> rows = findAll().rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().rows().size();
    }
}
