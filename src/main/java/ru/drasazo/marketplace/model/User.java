/*
 * Mutable record of the signed-in customer, filled field by field by JsonUtil.parseUser and stored
 * as JSON by UserStore.
 */
package ru.drasazo.marketplace.model;

public class User {

    private long id;
    private String name;
    private String phone;
    /**
     * The tests pass this value as the token argument of the RegistrationService-backed calls.
     */
    private String token;
    /**
     * True only when the auth token's status was exactly "active"; "Active" or a missing status
     * leaves it false.
     */
    private boolean active;
    private String paymentMethod;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
