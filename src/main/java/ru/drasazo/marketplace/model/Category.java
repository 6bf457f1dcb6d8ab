/*
 * Holds one organization's dishes in a RealmList, as CategoryDeserializer builds it; both fields
 * are set once, in the constructor.
 */
package ru.drasazo.marketplace.model;

import io.realm.RealmList;

public class Category {

    private final long organizationId;
    private final RealmList<Dish> dishes;

    public Category(long organizationId, RealmList<Dish> dishes) {
        this.organizationId = organizationId;
        this.dishes = dishes;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public RealmList<Dish> getDishes() {
        return dishes;
    }
}
