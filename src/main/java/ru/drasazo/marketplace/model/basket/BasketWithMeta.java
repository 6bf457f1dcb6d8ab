/*
 * Pairs a basket with the server's message about the change that produced it; meta may be a
 * BasketPromoCodeMeta, since that class extends BasketMeta.
 */
package ru.drasazo.marketplace.model.basket;

import ru.drasazo.marketplace.model.basket.meta.BasketMeta;

public class BasketWithMeta {

    private final Basket basket;
    private final BasketMeta meta;

    public BasketWithMeta(Basket basket, BasketMeta meta) {
        this.basket = basket;
        this.meta = meta;
    }

    public Basket getBasket() {
        return basket;
    }

    public BasketMeta getMeta() {
        return meta;
    }
}
