/*
 * Declares the Retrofit calls on one organization's host: reading, creating and editing baskets
 * and their items, geocoding both ways, applying and removing promo codes and bonuses, confirming
 * a basket, and reading orders and starting their payment. Each call returns a cold Observable, so
 * no request goes out until it is subscribed. Most calls return the raw JsonObject and leave
 * parsing to the caller; initPayment alone is decoded straight into PaymentInfo.
 */
package ru.drasazo.marketplace.network;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import ru.drasazo.marketplace.model.payment.PaymentInfo;
import rx.Observable;

/**
 * The calls of one organization, under its own host. Calls that name no basket act on the basket
 * of the session that the cookies carry.
 */
public interface OrganizationService {

    @GET("baskets/{id}")
    Observable<JsonObject> getBasket(@Path("id") String basketId);

    /**
     * The two overloads share one path: this one posts an empty body, the next a form body with
     * courier_id.
     */
    @POST("baskets")
    Observable<JsonObject> createBasket();

    @FormUrlEncoded
    @POST("baskets")
    Observable<JsonObject> createBasket(@Field("courier_id") long courierId);

    /**
     * The body is a prebuilt JsonObject, such as the address-and-comment object that
     * BasketSerializer produces.
     */
    @PUT("baskets/{id}")
    Observable<JsonObject> putBasket(@Path("id") String basketId, @Body JsonObject body);

    @POST("basket_items")
    Observable<JsonObject> postBasketItem(@Body JsonObject body);

    @PUT("basket_items/{id}")
    Observable<JsonObject> putBasketItem(@Path("id") String basketItemId, @Body JsonObject body);

    @DELETE("basket_items/{id}")
    Observable<JsonObject> deleteBasketItem(@Path("id") String basketItemId);

    @FormUrlEncoded
    @POST("geocode")
    Observable<JsonObject> postGeocode(@Field("address") String address);

    @FormUrlEncoded
    @POST("reverse_geocode")
    Observable<JsonObject> postReverseGeocode(@Field("coordinates") String coordinates);

    @FormUrlEncoded
    @PUT("baskets/{id}/promo_code")
    Observable<JsonObject> putPromoCode(@Path("id") String basketId, @Field("code") String promoCode);

    @DELETE("baskets/{id}/promo_code")
    Observable<JsonObject> deletePromoCode(@Path("id") String basketId);

    @FormUrlEncoded
    @PUT("promos/{id}/select_dish")
    Observable<JsonObject> putPromoSelectDish(@Path("id") Long promoId, @Field("code") String promoCode,
                                              @Field("dish_id") Long dishId);

    @FormUrlEncoded
    @PUT("promos/{id}/delay")
    Observable<JsonObject> putPromoDelay(@Path("id") Long promoId, @Field("delay") boolean delay);

    @POST("baskets/{id}/confirm")
    Observable<JsonObject> postConfirmBasket(@Path("id") String basketId);

    @GET("orders/{id}")
    Observable<JsonObject> getOrder(@Path("id") long id);

    @GET("orders")
    Observable<JsonObject> getOrders();

    /**
     * initPayment alone is typed, so a change to the PaymentInfo field names changes what it
     * reads.
     */
    @POST("orders/{id}/payment")
    Observable<PaymentInfo> initPayment(@Path("id") long orderId);
}
