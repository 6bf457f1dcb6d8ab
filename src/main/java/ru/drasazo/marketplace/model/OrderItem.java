package ru.drasazo.marketplace.model;

import ru.drasazo.marketplace.model.basket.BasketItem;

/**
 * An item of a confirmed basket.
 */
public class OrderItem extends BasketItem {
}
