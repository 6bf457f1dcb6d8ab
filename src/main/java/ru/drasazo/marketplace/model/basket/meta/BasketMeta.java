package ru.drasazo.marketplace.model.basket.meta;

/**
 * What the server says about a change to a basket.
 */
public class BasketMeta {

    private String message;

    public String getMessage() {
        return message;
    }
}
