package ru.drasazo.marketplace.network;

import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;
import rx.Observable;

public interface DrasazoService {

    /**
     * The config, pages, organizations and their categories, in one payload.
     */
    @GET("payload")
    Observable<JsonObject> getPayload();

    @POST
    Observable<JsonObject> post(@Url String url);
}
