/*
 * Runs one scripted session from sign-in to payment and asserts nothing, so a call that fails ends
 * the walk at that step. Two phones each register, confirm and manage a profile, payment options
 * and bonuses; only the second user is then stored and used for ordering. That user builds a
 * basket in organization 1, sets its address and promo, confirms it, and then reads the order and
 * starts both kinds of payment.
 */
package ru.drasazo.marketplace;

import com.google.gson.Gson;

import org.junit.Test;
import ru.drasazo.marketplace.data.UserStore;
import ru.drasazo.marketplace.model.Order;
import ru.drasazo.marketplace.model.User;
import ru.drasazo.marketplace.model.basket.Basket;
import ru.drasazo.marketplace.model.basket.BasketItem;
import ru.drasazo.marketplace.server.Backend;
import ru.drasazo.marketplace.util.URL;
import rx.Observable;

/**
 * The start: walks customers through the app against the backend stand-in, printing each result.
 */
public class Example extends ApiTest {

    /**
     * Waits for the call, prints the result as JSON under the step's name and returns it for the
     * steps that follow.
     */
    private static <T> T print(String step, Observable<T> call) {
        T result = await(call);
        System.out.println(step + ": " + new Gson().toJson(result));
        return result;
    }

    @Test
    public void walk() {
        User user = null;
        for (String phone : new String[]{"+79990001234", "+79995556789"}) {
            print("registerPhone", api.registerPhone(phone));
            // substring(8) takes the last four digits, e.g. "1234" of "+79990001234", which is the
            // code Backend accepts: four characters that end the phone.
            user = print("confirmCode", api.confirmCode(phone, phone.substring(8)));
            String token = user.getToken();
            print("getUser", api.getUser(token));
            print("setUserName", api.setUserName("Anna", token));
            // The first option added gets is_default true in Backend, because the client's list is
            // still empty at that point.
            long card = print("addPayment", api.addPayment(token, "card", "bank_card", "transient", "4242")).getId();
            long cash = print("addPayment", api.addPayment(token, "cash", "cash", null, null)).getId();
            print("setDefaultPayment", api.setDefaultPayment(card, token));
            // Removing the cash option leaves only the card for the payment steps.
            print("deletePayment", api.deletePayment(cash, token));
            print("getPaymentOptions", api.getPaymentOptions(token));
            print("getBonusesLog", api.getBonusesLog(token));
        }
        // After the loop, user holds the second phone's user, so every order below belongs to it.
        UserStore.get().setUser(user);

        print("fetchOrganizations", api.fetchOrganizations());
        print("getPages", api.getPages());
        print("createBasket", api.createBasket(1));
        Basket basket = print("createBasket with a courier", api.createBasket(1, 7));
        print("postBasketItem", api.postBasketItem(new BasketItem(101, 2), 1));
        // The item in the answer is the one just posted, so its id is kept for the deletion below.
        BasketItem dessert = print("postBasketItem", api.postBasketItem(new BasketItem(103, 1), 1)).getItems().get(0);
        BasketItem pizza = print("postBasketItem", api.postBasketItem(new BasketItem(102, 1), 1)).getItems().get(0);
        pizza.setQuantity(3);
        print("putBasketItem", api.putBasketItem(pizza, 1));
        // This leaves 2 Margheritas at 450 and 3 Pepperonis at 520: 900 + 1560 = 2460, which
        // becomes 2214 after the 10% promo.
        print("deleteBasketItem", api.deleteBasketItem(dessert.getId(), 1));
        basket.setComment("Ring twice");
        print("putBasket", api.putBasket(basket.getId(), basket, 1));
        print("postReverseGeocode", api.postReverseGeocode("55.7558,37.6173", 1));
        print("postGeocode", api.postGeocode("Tverskaya 1", 1));
        print("putPromoCode", api.putPromoCode(basket.getId(), Backend.PROMO_CODE, 1));
        // Promo id 1 is the fixed promo_id that Backend's promo answer carries.
        print("putPromoSelectDish", api.putPromoSelectDish(1L, Backend.PROMO_CODE, 103L, 1));
        print("putPromoDelay", api.putPromoDelay(1L, false, 1));
        print("fetchBasket", api.fetchBasket(basket.getId(), 1));
        print("post", api.post(URL.get().host(2) + "baskets"));

        // Confirming with the basket's own id ties the order to it, even though the raw post above
        // made another basket.
        Order order = print("postConfirmBasket", api.postConfirmBasket(basket.getId(), 1));
        order = print("getOrder", api.getOrder(order.getId(), 1));
        print("getOrders", api.getOrders(1));
        print("initPayment", api.initPayment(order, 1));
        print("initCloudPayment", api.initCloudPayment(order));
    }
}
