/*
 * Adds to the basket message the applied promo's id, code, discount and offered bonuses; promoId
 * is what the promos/{id} calls in OrganizationService take.
 */
package ru.drasazo.marketplace.model.basket.meta;

import java.util.List;

import ru.drasazo.marketplace.model.basket.promo.bonus.Bonus;

public class BasketPromoCodeMeta extends BasketMeta {

    private long promoId;
    private String code;
    private long discount;
    private List<Bonus> bonuses;

    public long getPromoId() {
        return promoId;
    }

    public String getCode() {
        return code;
    }

    public long getDiscount() {
        return discount;
    }

    public List<Bonus> getBonuses() {
        return bonuses;
    }
}
