// Stand-in for Realm (io.realm): Realm's Android build needs a native library and a bytecode step
// that no Maven build has. This one keeps the objects in memory, in one store shared by every Realm
// handle of the process. As in Realm, the handles of one thread share its write transaction, and
// one write transaction runs at a time (a process-wide lock).
package io.realm;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The objects of one app process. */
    static class Store {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        final ThreadLocal<int[]> openHandles = ThreadLocal.withInitial(() -> new int[1]);
        volatile long version;
        // what the open write transaction created and deleted (only the lock's holder uses them)
        List<RealmObject> created;
        List<RealmObject> deleted;

        synchronized <E> List<E> objects(Class<E> clazz) {
            @SuppressWarnings("unchecked")
            List<E> table = (List<E>) table(clazz);
            return new ArrayList<>(table);
        }

        List<RealmObject> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
        }

        boolean remove(RealmObject object) {
            List<RealmObject> table = table(object.getClass());
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    return true;
                }
            }
            return false;
        }

        void checkInTransaction() {
            if (!writeLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
        }

        synchronized void delete(RealmObject object) {
            checkInTransaction();
            if (object.deleted || !remove(object)) {
                throw new IllegalStateException("Object is no longer valid or not in the Realm");
            }
            object.deleted = true;
            deleted.add(object);
            version++;
        }
    }

    private static final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
    private static WeakReference<Context> appContext;
    private static Store current;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;

    /**
     * Handles never check their thread, whereas Realm throws IllegalStateException when an
     * instance is used from a thread other than the one that opened it.
     */
    private Realm(Store store) {
        this.store = store;
        store.openHandles.get()[0]++;
    }

    /** A different application context than last time (a new app process) starts an empty store. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext == null || appContext.get() != app) {
            appContext = new WeakReference<>(app);
            current = new Store();
            RealmResults.forgetListeners();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * The configuration given to setDefaultConfiguration is never read, and each call makes a new
     * handle; Realm hands back one cached, reference-counted instance per thread.
     */
    public static synchronized Realm getDefaultInstance() {
        if (current == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a Realm instance");
        }
        return new Realm(current);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        checkOpen();
        store.checkInTransaction();
        Field key = null;
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                key = f;
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
            key.set(object, coerce(primaryKey, key.getType()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        synchronized (store) {
            List<RealmObject> table = store.table(clazz);
            for (RealmObject other : table) {
                if (sameValue(get(other, key.getName()), primaryKey)) {
                    // Realm throws RealmPrimaryKeyConstraintException for a duplicate key; this
                    // stub throws IllegalArgumentException.
                    throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
                }
            }
            object.store = store;
            table.add(object);
            store.created.add(object);
            store.version++;
        }
        return object;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    public void beginTransaction() {
        checkOpen();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        store.created = new ArrayList<>();
        store.deleted = new ArrayList<>();
    }

    public void commitTransaction() {
        store.checkInTransaction();
        synchronized (store) {
            store.version++;
        }
        store.writeLock.unlock();
        RealmResults.notifyListeners();
    }

    /** Undoes the objects created and deleted in the transaction. */
    public void cancelTransaction() {
        // Field values set during the transaction stay as they are, whereas Realm rolls them back
        // along with the created and deleted objects.
        store.checkInTransaction();
        synchronized (store) {
            for (RealmObject object : store.deleted) {
                object.deleted = false;
                store.table(object.getClass()).add(object);
            }
            for (RealmObject object : store.created) {
                store.remove(object);
                object.deleted = true;
            }
            store.version++;
        }
        store.writeLock.unlock();
    }

    /** Whether this thread has a write transaction open. */
    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    /** Closing the thread's last open handle cancels a transaction left open. */
    public void close() {
        if (!closed) {
            closed = true;
            if (--store.openHandles.get()[0] == 0 && isInTransaction()) {
                cancelTransaction();
            }
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    /** The non-static fields of a model, up its class hierarchy. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    result.add(f);
                }
            }
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        Field found = fieldCache.get(clazz.getName() + "." + name);
        if (found == null) {
            for (Field f : fields(clazz)) {
                if (f.getName().equals(name)) {
                    found = f;
                    break;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
            }
            fieldCache.put(clazz.getName() + "." + name, found);
        }
        return found;
    }

    static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers are compared by value whatever their type; null comes first. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        @SuppressWarnings("unchecked")
        Comparable<Object> comparable = (Comparable<Object>) a;
        return comparable.compareTo(b);
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static Object coerce(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == long.class || type == Long.class) {
                return n.longValue();
            } else if (type == int.class || type == Integer.class) {
                return n.intValue();
            } else if (type == short.class || type == Short.class) {
                return n.shortValue();
            }
        }
        return value;
    }
}
