// Stand-in for Realm Java's io.realm.Realm (Realm is not served here). Only the members this app
// calls. Each configuration name is one store, held in memory for the life of the process: what a
// transaction writes is found by later queries, also after close and a new getInstance. Schema
// versions and migrations are kept; the encryption key is kept but nothing is written to disk.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {

    static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final RealmSchema schema = new RealmSchema();
        long version;
    }

    private static final Map<String, Store> stores = new HashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Opens the store of the configuration's name, creating it on first use. A store of a lower
     * schema version is first handed to the configuration's migration.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before opening a Realm");
        }
        Store store = stores.get(configuration.name);
        if (store == null) {
            store = new Store();
            store.version = configuration.schemaVersion;
            stores.put(configuration.name, store);
        } else if (store.version < configuration.schemaVersion) {
            if (configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(store.schema), store.version, configuration.schemaVersion);
            }
            store.version = configuration.schemaVersion;
        }
        return new Realm(store);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (store) {
            return new RealmQuery<>(this, clazz, new ArrayList<>(rows(clazz)));
        }
    }

    /**
     * A stored object is already up to date. Otherwise a copy is stored, or, when a stored object
     * has the same primary key, that object takes the values. Later changes to the argument are
     * not stored.
     */
    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        synchronized (store) {
            List<RealmObject> table = table(object.getClass());
            if (table.contains(object)) {
                return;
            }
            Field key = primaryKey(object.getClass());
            for (RealmObject row : table) {
                if (key != null && Objects.equals(get(key, row), get(key, object))) {
                    copyFields(object, row);
                    return;
                }
            }
            table.add(detach(object));
        }
    }

    /**
     * Copies that stay usable after close and whose changes are not stored.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        synchronized (store) {
            for (E object : objects) {
                copies.add(detach(object));
            }
        }
        return copies;
    }

    @Override
    public void close() {
    }

    void delete(Class<?> clazz, List<? extends RealmObject> objects) {
        checkInTransaction();
        synchronized (store) {
            table(clazz).removeAll(objects);
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    private List<RealmObject> table(Class<?> clazz) {
        return store.tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private <E> List<E> rows(Class<E> clazz) {
        return (List<E>) table(clazz);
    }

    /**
     * The stored fields: every instance field below RealmObject that is not marked @Ignore.
     */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lists are copied, and the objects in them detached, so no list is shared with the caller.
     */
    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : fields(from.getClass())) {
                Object value = field.get(from);
                if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object element : (RealmList<?>) value) {
                        list.add(element instanceof RealmObject ? detach((RealmObject) element) : element);
                    }
                    value = list;
                }
                field.set(to, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E detach(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
