/*
 * A basket as the server describes it: id, courier, total and discount as longs, delivery details,
 * promo state and its items.
 */
package ru.drasazo.marketplace.model.basket;

import java.util.List;

public class Basket {

    private String id;
    private long courierId;
    private long total;
    private long discount;
    private String address;
    private String coordinates;
    private String comment;
    private String promoCode;
    /**
     * Boxed, so unlike the other numbers it can hold null.
     */
    private Long bonusDishId;
    private boolean bonusDelayed;
    private List<BasketItem> items;

    public String getId() {
        return id;
    }

    public long getCourierId() {
        return courierId;
    }

    public long getDiscount() {
        return discount;
    }

    public String getAddress() {
        return address;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getComment() {
        return comment;
    }

    /**
     * With setItems, the only setters here; BasketSerializer still sends just address and comment,
     * so items set through setItems are not written by it.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getBonusDishId() {
        return bonusDishId;
    }

    public boolean isBonusDelayed() {
        return bonusDelayed;
    }

    public List<BasketItem> getItems() {
        return items;
    }

    public void setItems(List<BasketItem> items) {
        this.items = items;
    }
}
