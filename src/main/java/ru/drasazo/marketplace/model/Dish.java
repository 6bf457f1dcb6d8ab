/*
 * A Realm-stored dish built by DishDeserializer; the no-argument constructor lets Realm create
 * instances itself.
 */
package ru.drasazo.marketplace.model;

import io.realm.RealmObject;

public class Dish extends RealmObject {

    private long id;
    private String name;
    private long price;
    private String photoUrl;

    public Dish() {
    }

    public Dish(long id, String name, long price, String photoUrl) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.photoUrl = photoUrl;
    }

    public long getId() {
        return id;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
