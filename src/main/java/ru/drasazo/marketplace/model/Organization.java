/*
 * Organization id and name, decoded by Gson in JsonUtil.parseOrganizations.
 */
package ru.drasazo.marketplace.model;

public class Organization {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
