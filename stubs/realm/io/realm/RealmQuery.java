/*
 * Stand-in for Realm's io.realm.RealmQuery (see Realm): filters the objects of one class by field
 * values.
 */
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final List<E> mObjects;

    RealmQuery(List<E> objects) {
        mObjects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        mObjects.removeIf(o -> !Objects.equals(Realm.value(o, fieldName), value));
        return this;
    }

    public E findFirst() {
        return mObjects.isEmpty() ? null : mObjects.get(0);
    }
}
