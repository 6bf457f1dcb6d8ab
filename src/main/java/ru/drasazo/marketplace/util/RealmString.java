package ru.drasazo.marketplace.util;

import io.realm.RealmObject;

/**
 * A string that a RealmList can hold.
 */
public class RealmString extends RealmObject {

    private String value;

    public RealmString() {
    }

    public RealmString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
