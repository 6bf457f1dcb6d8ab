/*
 * Checks the order calls against Backend. Three tests build their order with confirmedOrder: a
 * signed-in user confirms a basket of two Margheritas with courier 7, and the test then reads the
 * order back, lists orders or starts its payments. The two crafted tests instead check how the
 * client matches items, courier and payment in a hand-written answer, or handles an empty order
 * list.
 */
package ru.drasazo.marketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import ru.drasazo.marketplace.data.UserStore;
import ru.drasazo.marketplace.model.Order;
import ru.drasazo.marketplace.model.basket.BasketItem;

public class OrderTest extends ApiTest {

    private Order confirmedOrder() {
        UserStore.get().setUser(signIn());
        await(api.fetchOrganizations());
        String basketId = await(api.createBasket(1, 7)).getId();
        await(api.postBasketItem(new BasketItem(101, 2), 1));
        Order order = await(api.postConfirmBasket(basketId, 1));
        assertEquals(basketId, order.getBasketId());
        // Two Margheritas at 450 make 900, with no promo and so no discount.
        assertEquals(900, order.getTotal());
        return order;
    }

    @Test
    public void getOrderHasItsPaymentCourierAndItems() {
        Order order = await(api.getOrder(confirmedOrder().getId(), 1));
        assertEquals(900, order.getPayment().getAmount());
        // Backend always lists courier 7, which is the courier_id this basket was created with.
        assertEquals(7, order.getCourier().getId());
        assertTrue(order.getOrderItems().get(0).getDishPhotoUrl().endsWith("/photos/101.png"));
    }

    @Test
    public void getOrdersHasEveryOrderWithItsItems() {
        confirmedOrder();
        // A single basket item of quantity 2 gives one order item.
        assertEquals(1, await(api.getOrders(1)).get(0).getOrderItems().size());
    }

    @Test
    public void paymentsOfAnOrderStayUnpaid() {
        Order order = await(api.getOrder(confirmedOrder().getId(), 1));
        // Backend never marks a payment paid, and the cloud payment carries the order total of
        // 900.
        assertEquals("unpaid", await(api.initPayment(order, 1)).getStatus());
        assertEquals(900, await(api.initCloudPayment(order)).getAmount());
    }

    @Test
    public void itemsCourierAndPaymentAreMatchedOrLeftUnset() throws Exception {
        crafted("/orders/5", "{'order': {'id': 5, 'basket_id': 'b1', 'courier_id': 9}, 'payments': [],"
                + " 'couriers': [{'id': 7}], 'basket_items': [{'id': 'i1'}, {'id': 'i2'}],"
                + " 'buddies': [{'basket_id': 'b2', 'basket_item_ids': ['i1']},"
                + " {'basket_id': 'b1', 'basket_item_ids': ['i2', 'i9', 'i1']}]}");
        await(api.fetchOrganizations());
        Order order = await(api.getOrder(5, 1));
        // courier_id 9 matches none of the listed couriers (only 7), and with payments empty there
        // is no payment, so both are expected to stay null.
        assertNull(order.getCourier());
        assertNull(order.getPayment());
        // Items are expected from the buddy with the order's basket_id b1, in its id order i2, i9,
        // i1: i9 has no basket item and is skipped, and b2's buddy is ignored, leaving two.
        assertEquals("i2", order.getOrderItems().get(0).getId());
        assertEquals("i1", order.getOrderItems().get(1).getId());
        assertEquals(2, order.getOrderItems().size());
        // Without a payment the call itself throws, before any Observable comes back to wait on.
        assertThrows(NullPointerException.class, () -> api.initCloudPayment(order));
    }

    @Test
    public void noOrdersGiveAnEmptyList() throws Exception {
        crafted("/orders", "{'orders': []}");
        await(api.fetchOrganizations());
        // An empty orders array is expected to give an empty list rather than null.
        assertTrue(await(api.getOrders(1)).isEmpty());
    }
}
