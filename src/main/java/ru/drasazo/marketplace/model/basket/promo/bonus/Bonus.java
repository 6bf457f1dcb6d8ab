package ru.drasazo.marketplace.model.basket.promo.bonus;

import java.util.List;

/**
 * A promo's bonus: one dish the customer picks from dishIds.
 */
public class Bonus {

    private final String name;
    private final List<Long> dishIds;

    public Bonus(String name, List<Long> dishIds) {
        this.name = name;
        this.dishIds = dishIds;
    }

    public String getName() {
        return name;
    }

    public List<Long> getDishIds() {
        return dishIds;
    }
}
