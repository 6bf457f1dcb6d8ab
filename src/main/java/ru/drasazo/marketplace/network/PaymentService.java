package ru.drasazo.marketplace.network;

import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Path;
import rx.Observable;

/**
 * The card-payment service, under the root host.
 */
public interface PaymentService {

    @GET("payments/{secure_id}")
    Observable<JsonObject> getPayment(@Path("secure_id") String secureId);
}
