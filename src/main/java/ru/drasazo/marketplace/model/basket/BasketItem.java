/*
 * One line of a basket: dish, quantity and price, with a server id and the dish photo url.
 */
package ru.drasazo.marketplace.model.basket;

public class BasketItem {

    private String id;
    private long dishId;
    private int quantity;
    private long price;
    private String dishPhotoUrl;

    public BasketItem() {
    }

    /**
     * Sets only dish and quantity, leaving id null and price zero.
     */
    public BasketItem(long dishId, int quantity) {
        this.dishId = dishId;
        this.quantity = quantity;
    }

    public String getId() {
        return id;
    }

    public long getDishId() {
        return dishId;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Changes the local copy only; nothing here sends it anywhere.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getDishPhotoUrl() {
        return dishPhotoUrl;
    }

    public void setDishPhotoUrl(String dishPhotoUrl) {
        this.dishPhotoUrl = dishPhotoUrl;
    }
}
