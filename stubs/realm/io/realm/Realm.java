/*
 * Stand-in for Realm's io.realm.Realm: Realm's core is a native Android library that can't run
 * here, so this keeps the objects in memory, by class. Only the members the project calls.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    private static final Realm DEFAULT_INSTANCE = new Realm();

    private final Map<Class<?>, List<Object>> mObjects = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public synchronized void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /**
     * Stores each object, replacing the stored one of its class with the same "id".
     */
    public synchronized <E extends RealmObject> void copyToRealmOrUpdate(Iterable<E> objects) {
        for (E object : objects) {
            List<Object> stored = mObjects.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            stored.removeIf(o -> Objects.equals(value(o, "id"), value(object, "id")));
            stored.add(object);
        }
    }

    /** Holds nothing native, so there is nothing to release. */
    public void close() {
    }

    public synchronized <E> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        for (Object object : mObjects.getOrDefault(clazz, new ArrayList<>())) {
            objects.add(clazz.cast(object));
        }
        return new RealmQuery<>(objects);
    }

    static Object value(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (ReflectiveOperationException e) {
                // not declared here: look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass());
    }
}
