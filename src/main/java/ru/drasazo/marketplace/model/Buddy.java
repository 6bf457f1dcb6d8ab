package ru.drasazo.marketplace.model;

import io.realm.RealmList;

import ru.drasazo.marketplace.util.RealmString;

/**
 * Ties the items of a basket to it: the basket's id and the ids of its items.
 */
public class Buddy {

    private final String basketId;
    private final RealmList<RealmString> basketItemIds;

    public Buddy(String basketId, RealmList<RealmString> basketItemIds) {
        this.basketId = basketId;
        this.basketItemIds = basketItemIds;
    }

    public String getBasketId() {
        return basketId;
    }

    public RealmList<RealmString> getBasketItemIds() {
        return basketItemIds;
    }
}
