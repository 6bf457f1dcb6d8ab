/*
 * Declares the Retrofit calls for sign-in and the customer account: a phone starts a session,
 * phone plus code confirms it, and the later calls carry the token in the AUTH-TOKEN header.
 * Responses come back as raw JsonObject, except the bonus log, which is the unparsed body.
 */
package ru.drasazo.marketplace.network;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import rx.Observable;

public interface RegistrationService {

    /**
     * Header name shared by every authenticated call below; changing it changes all of them at
     * once.
     */
    String AUTH_TOKEN = "AUTH-TOKEN";

    @FormUrlEncoded
    @POST("sessions")
    Observable<JsonObject> createSession(@Field("phone") String phone);

    /**
     * Sends the phone again with the code, as the server is given both in one form.
     */
    @FormUrlEncoded
    @POST("sessions/confirm")
    Observable<JsonObject> checkCode(@Field("phone") String phone, @Field("code") String code);

    @GET("client")
    Observable<JsonObject> getUser(@Header(AUTH_TOKEN) String token);

    @FormUrlEncoded
    @PUT("client")
    Observable<JsonObject> setName(@Field("name") String name, @Header(AUTH_TOKEN) String token);

    @FormUrlEncoded
    @POST("payment_options")
    Observable<JsonObject> setPayment(@Header(AUTH_TOKEN) String token,
                                      @Field("model_prototype") String modelPrototype,
                                      @Field("payment_way") String paymentWay,
                                      @Field("bank_card_transient_token") String bankCardTransientToken,
                                      @Field("binding_id") String bindingId);

    @DELETE("payment_options/{id}")
    Observable<JsonObject> deletePayment(@Path("id") long id, @Header(AUTH_TOKEN) String token);

    @PUT("payment_options/{id}/default")
    Observable<JsonObject> setDefaultPayment(@Path("id") long id, @Header(AUTH_TOKEN) String token);

    @GET("payment_options")
    Observable<JsonObject> getPayments(@Header(AUTH_TOKEN) String token);

    /**
     * ResponseBody gives the raw text, which AccountTest expects to be a plain line such as "+100
     * welcome bonus\n".
     */
    @GET("bonuses/log")
    Observable<ResponseBody> getBonusLog(@Header(AUTH_TOKEN) String token);
}
