/*
 * Immutable courier record of id, name and phone, built by CourierDeserializer; only the id has a
 * getter.
 */
package ru.drasazo.marketplace.model;

public class Courier {

    private final long id;
    private final String name;
    private final String phone;

    public Courier(long id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public long getId() {
        return id;
    }
}
