// Stand-in for Realm's RealmResults (io.realm): Realm's Android build needs a native library and a
// bytecode step that no Maven build has. A live list: evaluated again once the store has changed;
// after each commit, the change listeners run on the main looper when the results differ.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class RealmResults<E> extends AbstractList<E> {
    // results that have change listeners
    private static final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Realm.Store store;
    private final Class<E> clazz;
    private final Predicate<E> filter;
    private final Comparator<E> order;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long version = -1;
    private List<Object> delivered;

    RealmResults(Realm.Store store, Class<E> clazz, Predicate<E> filter, Comparator<E> order) {
        this.store = store;
        this.clazz = clazz;
        this.filter = filter;
        this.order = order;
    }

    synchronized List<E> rows() {
        // Any version change reruns the query, so objects created or deleted inside another
        // thread's open transaction show at once; Realm shows a thread only committed data and its
        // own writes.
        long now = store.version;
        if (now != version) {
            List<E> result = new ArrayList<>();
            for (E e : store.objects(clazz)) {
                if (filter.test(e)) {
                    result.add(e);
                }
            }
            if (order != null) {
                result.sort(order);
            }
            rows = Collections.unmodifiableList(result);
            version = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the results as they are when it starts. */
    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        Realm.field(clazz, field);
        Comparator<E> byField = (a, b) -> Realm.compare(Realm.get(a, field), Realm.get(b, field));
        return new RealmResults<>(store, clazz, filter, sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
    }

    public E first() {
        List<E> r = rows();
        if (r.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return r.get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (watched) {
            if (listeners.isEmpty()) {
                delivered = contents();
            }
            listeners.add(listener);
            watched.add(this);
        }
    }

    public void removeAllChangeListeners() {
        synchronized (watched) {
            listeners.clear();
            watched.remove(this);
        }
    }

    /** The rows and the values of their fields, to tell whether a commit changed the results. */
    private List<Object> contents() {
        List<Object> values = new ArrayList<>();
        for (E row : rows()) {
            values.add(row);
            for (java.lang.reflect.Field f : Realm.fields(row.getClass())) {
                values.add(Realm.get(row, f.getName()));
            }
        }
        return values;
    }

    private void deliverIfChanged() {
        List<Object> now;
        synchronized (watched) {
            if (listeners.isEmpty()) {
                return;
            }
            now = contents();
            if (now.equals(delivered)) {
                return;
            }
            delivered = now;
        }
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    static void notifyListeners() {
        List<RealmResults<?>> toCheck;
        synchronized (watched) {
            if (watched.isEmpty()) {
                return;
            }
            toCheck = new ArrayList<>(watched);
        }
        // Listeners always run on the main looper; Realm runs them on the looper of the thread
        // that added them and throws when that thread has none.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (RealmResults<?> results : toCheck) {
                results.deliverIfChanged();
            }
        });
    }

    static void forgetListeners() {
        synchronized (watched) {
            for (RealmResults<?> results : watched) {
                results.listeners.clear();
            }
            watched.clear();
        }
    }
}
