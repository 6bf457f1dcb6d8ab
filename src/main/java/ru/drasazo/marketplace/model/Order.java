/*
 * An order with its basket id, courier id, total, status and creation time, plus the courier, its
 * items and its payment. Only those last three have setters, so code can attach them after the
 * order is built.
 */
package ru.drasazo.marketplace.model;

import java.util.Date;

import io.realm.RealmList;

import ru.drasazo.marketplace.model.payment.Payment;

public class Order {

    private long id;
    private String basketId;
    private long courierId;
    private long total;
    private String status;
    private Date createdAt;
    /**
     * Can be set apart from courierId; nothing in this class keeps the two in step.
     */
    private Courier courier;
    private RealmList<OrderItem> orderItems;
    private Payment payment;

    public long getId() {
        return id;
    }

    public String getBasketId() {
        return basketId;
    }

    public long getCourierId() {
        return courierId;
    }

    public long getTotal() {
        return total;
    }

    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    public RealmList<OrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(RealmList<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }
}
