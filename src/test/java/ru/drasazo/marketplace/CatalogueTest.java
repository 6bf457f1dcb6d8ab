/*
 * Runs the catalogue, basket, address and promo calls of api against Backend and checks what the
 * client builds from the answers. Most tests start with basketId, which fetches the organizations
 * and then creates a basket in organization 1. Two tests call crafted with a path and a
 * hand-written body before they start, to check how the client handles an answer that Backend
 * never gives.
 */
package ru.drasazo.marketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import ru.drasazo.marketplace.data.UserStore;
import ru.drasazo.marketplace.model.Organization;
import ru.drasazo.marketplace.model.User;
import ru.drasazo.marketplace.model.basket.Basket;
import ru.drasazo.marketplace.model.basket.BasketItem;
import ru.drasazo.marketplace.model.basket.meta.BasketPromoCodeMeta;
import ru.drasazo.marketplace.server.Backend;
import ru.drasazo.marketplace.util.URL;

public class CatalogueTest extends ApiTest {

    /**
     * Backend binds a basket made by POST baskets to the caller's session cookie, so later item,
     * geocode and promo calls that name no basket act on this one.
     */
    private String basketId() {
        await(api.fetchOrganizations());
        return await(api.createBasket(1)).getId();
    }

    @Test
    public void fetchOrganizationsKeepsThoseWithACategoryAndStoresTheFlagFirst() {
        // The check sits inside doOnNext, so the enabled flag from the payload must already be
        // stored when the list is emitted, not only afterwards.
        List<Organization> organizations = await(api.fetchOrganizations()
                .doOnNext(o -> assertTrue(UserStore.get().isEnabled())));
        // Backend lists three organizations but has categories only for ids 1 and 2, so "Opening
        // soon" is dropped; index 1 being "Sushi Bar" shows the payload order is kept.
        assertEquals(2, organizations.size());
        assertEquals("Sushi Bar", organizations.get(1).getName());
    }

    @Test
    public void pagesAndOrganizationsShareOnePayloadRequest() throws Exception {
        MockWebServer server = crafted("none", "");
        assertEquals("About", await(api.getPages()).get(0).getTitle());
        await(api.fetchOrganizations());
        assertTrue(UserStore.get().isEnabled());
        await(api.getPages());
        // Two getPages calls and a fetchOrganizations call must all be served by one request
        // between them.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void basketsAreCreatedReadAndPut() {
        String id = basketId();
        // Backend stores the courier_id form field as sent and falls back to "0", so 7 coming back
        // shows the two-argument call sends it.
        assertEquals(7, await(api.createBasket(1, 7)).getCourierId());
        Basket basket = await(api.fetchBasket(id, 1));
        assertTrue(basket.getItems().isEmpty());
        basket.setComment("Ring twice");
        assertEquals("Ring twice", await(api.putBasket(id, basket, 1)).getComment());
    }

    @Test
    public void basketItemsTakeThePhotoOnlyWhereTheCacheHasOne() {
        String id = basketId();
        BasketItem pizza = await(api.postBasketItem(new BasketItem(101, 2), 1)).getItems().get(0);
        // Backend gives every new item a thumbs URL; dish 101 has a catalogue photo, so the test
        // expects that photo instead.
        assertTrue(pizza.getDishPhotoUrl().endsWith("/photos/101.png"));
        // Dish 103 has a null photo and dish 104 an empty URL, so both are expected to keep the
        // thumbs URL.
        for (long dessert : new long[]{103, 104}) {
            String photo = await(api.postBasketItem(new BasketItem(dessert, 1), 1)).getItems().get(0).getDishPhotoUrl();
            assertTrue(photo.endsWith("/thumbs/" + dessert + ".png"));
        }
        pizza.setQuantity(3);
        // get(0) is the updated pizza, since Backend's answer carries only the one basket_item
        // that was sent.
        assertEquals(3, await(api.putBasketItem(pizza, 1)).getItems().get(0).getQuantity());
        assertNull(await(api.deleteBasketItem(pizza.getId(), 1)));
        List<BasketItem> items = await(api.fetchBasket(id, 1)).getItems();
        // Three items were added and one deleted; Backend lists items in insertion order, so the
        // first left is dessert 103.
        assertEquals(2, items.size());
        assertTrue(items.get(0).getDishPhotoUrl().endsWith("/thumbs/103.png"));
    }

    @Test
    public void addressFromGeocodeAndReverseGeocode() {
        basketId();
        assertEquals("Tverskaya 1", await(api.postGeocode("Tverskaya 1", 1)).getAddress());
        assertEquals("55.75,37.61", await(api.postReverseGeocode("55.75,37.61", 1)).getCoordinates());
    }

    @Test
    public void promoCode() {
        String id = basketId();
        await(api.postBasketItem(new BasketItem(101, 2), 1));
        // Backend answers an unknown code with 422, which this test expects to end as an
        // AssertionError from await.
        assertThrows(AssertionError.class, () -> await(api.putPromoCode(id, "UNKNOWN", 1)));
        BasketPromoCodeMeta meta = (BasketPromoCodeMeta) await(api.putPromoCode(id, Backend.PROMO_CODE, 1)).getMeta();
        // Two Margheritas at 450 each make 900, and the promo takes a tenth of that: 90.
        assertEquals(90, meta.getDiscount());
        // The bonus offers dishes 103 and 104, and the first of them is picked below.
        assertEquals(103L, (long) meta.getBonuses().get(0).getDishIds().get(0));
        assertEquals(103L, (long) await(api.putPromoSelectDish(meta.getPromoId(), meta.getCode(), 103L, 1)).getBonusDishId());
        assertTrue(await(api.putPromoDelay(meta.getPromoId(), true, 1)).isBonusDelayed());
        // Once the code is removed, Backend's total() works the discount out as 0 again.
        assertEquals(0, await(api.deletePromoCode(id, 1)).getDiscount());
    }

    @Test
    public void postAnswersTheJsonOfTheAddress() {
        // The answer comes back as raw JSON, so the basket is read by key rather than as a Basket.
        JsonObject answer = await(api.post(URL.get().host(2) + "baskets"));
        assertTrue(answer.getAsJsonObject("basket").has("id"));
    }

    @Test
    public void sessionCookieAndTokenOfAnActiveUserGoOut() {
        User user = signIn();
        user.setActive(false);
        UserStore.get().setUser(user);
        String id = basketId();
        // The first organization call gets a Set-Cookie from Backend, and the app is expected to
        // keep it as a "session=" cookie.
        assertTrue(MyApplication.getCookies().iterator().next().startsWith("session="));
        await(api.postBasketItem(new BasketItem(101, 1), 1));
        // Backend confirms only for a known AUTH-TOKEN, so this failing while the user is inactive
        // shows the token is left out for such a user.
        assertThrows(AssertionError.class, () -> await(api.postConfirmBasket(id, 1)));
        user.setActive(true);
        UserStore.get().setUser(user);
        assertEquals(id, await(api.postConfirmBasket(id, 1)).getBasketId());
    }

    @Test
    public void aBasketWithoutItemsInThePayloadHasNone() throws Exception {
        crafted("/baskets", "{'basket': {'id': 'b1'}}");
        await(api.fetchOrganizations());
        // The crafted basket has no basket_items key, so getItems is expected to stay null, not
        // empty.
        assertNull(await(api.createBasket(1)).getItems());
    }
}
