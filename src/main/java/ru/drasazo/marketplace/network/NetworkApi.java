/*
 * Wraps the marketplace backend's Retrofit services behind one lazily created singleton and
 * converts their JSON replies into model objects with a separately configured Gson. Account,
 * payment-option and bonus calls go through the registration service, and the app-wide payload
 * comes from the main service. Basket, order and promo calls go through per-organization services,
 * which exist only after fetchOrganizations has parsed the shared payload and built them. That
 * payload is cached in mPayload and reused by getPages. Several replies are enriched with dish
 * photo URLs read from the default Realm. Two interceptors carry cookies between organization
 * requests through application-level storage.
 */
package ru.drasazo.marketplace.network;

import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.drasazo.marketplace.MyApplication;
import ru.drasazo.marketplace.data.UserStore;
import ru.drasazo.marketplace.json.BasketSerializer;
import ru.drasazo.marketplace.json.BonusDeserializer;
import ru.drasazo.marketplace.json.BuddyDeserializer;
import ru.drasazo.marketplace.json.CategoryDeserializer;
import ru.drasazo.marketplace.json.CourierDeserializer;
import ru.drasazo.marketplace.json.DishDeserializer;
import ru.drasazo.marketplace.model.Buddy;
import ru.drasazo.marketplace.model.Category;
import ru.drasazo.marketplace.model.Courier;
import ru.drasazo.marketplace.model.Dish;
import ru.drasazo.marketplace.model.Order;
import ru.drasazo.marketplace.model.OrderItem;
import ru.drasazo.marketplace.model.Organization;
import ru.drasazo.marketplace.model.Page;
import ru.drasazo.marketplace.model.User;
import ru.drasazo.marketplace.model.basket.Basket;
import ru.drasazo.marketplace.model.basket.BasketItem;
import ru.drasazo.marketplace.model.basket.BasketWithMeta;
import ru.drasazo.marketplace.model.basket.meta.BasketMeta;
import ru.drasazo.marketplace.model.basket.meta.BasketPromoCodeMeta;
import ru.drasazo.marketplace.model.basket.promo.bonus.Bonus;
import ru.drasazo.marketplace.model.payment.CloudPaymentsInfo;
import ru.drasazo.marketplace.model.payment.Payment;
import ru.drasazo.marketplace.model.payment.PaymentInfo;
import ru.drasazo.marketplace.model.payment.PaymentOption;
import ru.drasazo.marketplace.util.JsonUtil;
import ru.drasazo.marketplace.util.RealmExclusionStrategy;
import ru.drasazo.marketplace.util.RealmString;
import ru.drasazo.marketplace.util.URL;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NetworkApi {

    /**
     * Used as the Gson date pattern for model parsing; in this pattern the trailing Z reads a
     * numeric offset such as +0300, not a literal letter Z.
     */
    public static String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final String TAG = NetworkApi.class.getSimpleName();

    /**
     * Created on the first get() call and kept for the process lifetime, so the cached payload and
     * organization services are shared by every caller.
     */
    private static NetworkApi mInstance;
    private DrasazoService mDrasazoService;
    private RegistrationService mRegistrationService;
    /**
     * Maps organization id to a service bound to that organization's host; stays null until
     * initOrganizationServices runs, and each run replaces the whole map.
     */
    private LongSparseArray<OrganizationService> mOrganizationServices;
    /**
     * Only this Gson carries the underscore naming policy and custom adapters; Retrofit's own
     * converters use a default Gson, so only fields parsed here get that mapping.
     */
    private Gson mGson;
    /**
     * Raw payload from the first successful getPayload call; once set, fetchOrganizations and
     * getPages reuse it instead of calling the network again.
     */
    private JsonObject mPayload;

    /**
     * Synchronized so two threads calling it for the first time at once still get a single
     * instance.
     */
    public static synchronized NetworkApi get() {
        if (mInstance == null) {
            mInstance = new NetworkApi();
        }
        return mInstance;
    }

    /**
     * Builds the two host-level services on URL.get().host() and the model Gson; organization
     * services are built later because their hosts depend on parsed organization ids.
     */
    private NetworkApi() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        httpClient.addInterceptor(loggingInterceptor);
        OkHttpClient okHttpClient = httpClient.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(URL.get().host());
        builder.addConverterFactory(GsonConverterFactory.create());
        // Every Observable from these services subscribes on the io scheduler, so the map bodies
        // below run off the main thread unless a method adds observeOn.
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()));
        builder.client(okHttpClient);

        Retrofit retrofit = builder.build();
        mDrasazoService = retrofit.create(DrasazoService.class);
        mRegistrationService = retrofit.create(RegistrationService.class);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Java field names are matched to underscore JSON keys, so a field named dishId reads and
        // writes dish_id.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gsonBuilder.setExclusionStrategies(new RealmExclusionStrategy());
        gsonBuilder.setDateFormat(ISO8601_DATE_FORMAT);
        gsonBuilder.registerTypeAdapter(Basket.class, new BasketSerializer());
        gsonBuilder.registerTypeAdapter(Buddy.class, new BuddyDeserializer());
        gsonBuilder.registerTypeAdapter(Category.class, new CategoryDeserializer());
        gsonBuilder.registerTypeAdapter(Courier.class, new CourierDeserializer());
        gsonBuilder.registerTypeAdapter(Dish.class, new DishDeserializer());
        gsonBuilder.registerTypeAdapter(Bonus.class, new BonusDeserializer());
        mGson = gsonBuilder.create();
    }

    /**
     * Asks the backend to start a phone session and returns a User holding only the token and
     * active flag; id, name and phone stay unset until confirmCode or getUser.
     */
    public Observable<User> registerPhone(String phone) {
        Observable<JsonObject> response = mRegistrationService.createSession(phone);

        return response.map(payload -> {
            // When the reply has no auth_token object, or that object has no token, the Observable
            // emits null instead of a User, so subscribers must check for null.
            if (!payload.has("auth_token")) {
                return null;
            }

            JsonObject authToken = payload.getAsJsonObject("auth_token");

            if (!authToken.has("token")) {
                return null;
            }

            String token = authToken.get("token").getAsString();
            // Active is true only when status equals the exact lowercase string active; any other
            // value, including a different case, gives an inactive user.
            boolean active = authToken.get("status").getAsString().equals("active");

            User user = new User();
            user.setToken(token);
            user.setActive(active);

            return user;
        });
    }

    /**
     * Sends the code received by SMS with the phone number; building the User from the reply is
     * left to JsonUtil.parseUser.
     */
    public Observable<User> confirmCode(String phone, String code) {
        Observable<JsonObject> response = mRegistrationService.checkCode(phone, code);
        return response.map(JsonUtil::parseUser);
    }

    public Observable<User> getUser(String token) {
        return mRegistrationService.getUser(token).map(JsonUtil::parseUser);
    }

    /**
     * Sets the client name on the server and builds a fresh User from the returned client object
     * plus the token passed in, not a token from the reply.
     */
    public Observable<User> setUserName(String name, String token) {
        Observable<JsonObject> response = mRegistrationService.setName(name, token);
        return response.map(payload -> {
            JsonObject client = payload.getAsJsonObject("client");

            JsonElement jsonId = client.get("id");
            // A JSON null id becomes 0, and null name or phone stay null; the keys themselves must
            // exist, because a missing key makes get return Java null and the isJsonNull call then
            // throws.
            long id = !jsonId.isJsonNull() ? jsonId.getAsLong() : 0;

            JsonElement jsonName = client.get("name");
            String clientName = !jsonName.isJsonNull() ? jsonName.getAsString() : null;

            JsonElement jsonPhone = client.get("phone");
            String phone = !jsonPhone.isJsonNull() ? jsonPhone.getAsString() : null;

            User user = new User();
            user.setId(id);
            user.setToken(token);
            user.setName(clientName);
            user.setPhone(phone);
            // Active and the cash payment method are set locally on every call, whatever the
            // server returned.
            user.setActive(true);
            user.setPaymentMethod("cash");
            return user;
        });
    }

    /**
     * Registers a payment option; the card token and binding id are passed through unchanged, and
     * only the nested payment_option object is mapped to the result.
     */
    public Observable<PaymentOption> addPayment(String token, String modelPrototype, String paymentWay,
                                                String bankCardTransientToken, String bindingId) {
        Observable<JsonObject> response = mRegistrationService.setPayment(token, modelPrototype, paymentWay,
                bankCardTransientToken, bindingId);

        return response.map(payload -> {
            JsonObject paymentOption = payload.getAsJsonObject("payment_option");
            return mGson.fromJson(paymentOption, PaymentOption.class);
        });
    }

    public Observable<JsonObject> deletePayment(long id, String token) {
        return mRegistrationService.deletePayment(id, token);
    }

    public Observable<JsonObject> setDefaultPayment(long id, String token) {
        return mRegistrationService.setDefaultPayment(id, token);
    }

    public Observable<List<PaymentOption>> getPaymentOptions(String token) {
        Observable<JsonObject> response = mRegistrationService.getPayments(token);

        return response.map(payload -> {
            JsonArray array = payload.getAsJsonArray("payment_options");
            // The anonymous TypeToken subclass keeps the List element type at runtime, which Gson
            // needs to build PaymentOption items instead of generic maps.
            Type listType = new TypeToken<List<PaymentOption>>() {
            }.getType();
            return mGson.fromJson(array, listType);
        });
    }

    /**
     * Returns the bonus log as raw text with no parsing, so its format is whatever the server
     * sends.
     */
    public Observable<String> getBonusesLog(String token) {
        Observable<ResponseBody> response = mRegistrationService.getBonusLog(token);

        return response.map(body -> {
            try {
                // string reads the whole body into memory and closes it; an IOException while
                // reading gives an empty string, so the subscriber sees success rather than an
                // error.
                return body.string();
            } catch (IOException e) {
                return "";
            }
        });
    }

    /**
     * Loads the app-wide payload (network on first use, cache later), pushes its client cabinet
     * flag to UserStore, then parses organizations and rebuilds the organization services.
     */
    public Observable<List<Organization>> fetchOrganizations() {
        Log.d(TAG, "fetchOrganization");

        // With a cached payload the chain starts from Observable.just, so no request is made and
        // the io scheduler is not involved at this step.
        Observable<JsonObject> response = mPayload != null ? Observable.just(mPayload) : mDrasazoService.getPayload();

        return response.flatMap(payload -> {
            // Cached when the payload arrives, so a later getPages or fetchOrganizations reuses it
            // even if this chain fails further on.
            mPayload = payload;

            JsonObject config = payload.getAsJsonObject("config");
            JsonObject features = config.getAsJsonObject("features");
            JsonElement clientCabinetEnabledElement = features.get("client_cabinet_enabled");
            // The path config.features.client_cabinet_enabled must be present; getAsBoolean reads
            // JSON true or false, and a missing key fails the chain.
            boolean clientCabinetEnabled = clientCabinetEnabledElement.getAsBoolean();

            // The value emitted by setEnabled is ignored; the organizations are parsed only once
            // UserStore has emitted, which keeps the flag saved before organization services
            // exist.
            return UserStore.get().setEnabled(clientCabinetEnabled).map(isEnabled -> parseOrganizations(mPayload));
        });
    }

    /**
     * Parses organizations from the payload, filters them with the same payload, and builds a
     * service for each organization that remains.
     */
    private List<Organization> parseOrganizations(JsonObject jsonObject) {
        List<Organization> organizations = JsonUtil.parseOrganizations(jsonObject, mGson);
        organizations = JsonUtil.filterOrganizations(jsonObject, organizations, mGson);
        // Services are built from the filtered list, so an organization removed by filtering has
        // no service and getService returns null for its id.
        initOrganizationServices(organizations);
        return organizations;
    }

    /**
     * Returns content pages from the cached payload when present; otherwise it fetches the
     * payload, caches it and parses the pages from it.
     */
    public Observable<List<Page>> getPages() {
        Log.d(TAG, "getPages request");

        if (mPayload != null) {
            // This path parses synchronously on the calling thread before the Observable is even
            // subscribed.
            return Observable.just(parsePages(mPayload));
        }

        Observable<JsonObject> response = mDrasazoService.getPayload();

        return response.map(payload -> {
            mPayload = payload;
            return parsePages(payload);
        });
    }

    private List<Page> parsePages(JsonObject payload) {
        JsonArray pages = payload.getAsJsonArray("pages");
        Type listType = new TypeToken<List<Page>>() {
        }.getType();
        List<Page> result = mGson.fromJson(pages, listType);

        // Gson returns null for a missing pages array, so callers always get a list, empty in that
        // case.
        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Loads a basket with its items from the given organization; requires that organization's
     * service to exist, or getService returns null and this method throws at once.
     */
    public Observable<Basket> fetchBasket(String basketId, long organizationId) {
        Log.d(TAG, "fetchBasket " + basketId);

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.getBasket(basketId);
        return response.map(this::basketPayloadToBasket)
                .map(basket -> {
                    // Fill in dish photos from the local Realm cache
                    Realm realm = Realm.getDefaultInstance();
                    // Each item is looked up by dish id in the local Realm; the photo is copied
                    // only when a cached dish has a non-empty URL, so other items keep their
                    // server value.
                    for (BasketItem item : basket.getItems()) {
                        RealmQuery<Dish> query = realm.where(Dish.class);
                        query.equalTo("id", item.getDishId());
                        Dish dish = query.findFirst();
                        if (dish != null && dish.getPhotoUrl() != null && !dish.getPhotoUrl().isEmpty()) {
                            item.setDishPhotoUrl(dish.getPhotoUrl());
                        }
                    }
                    // The Realm instance is opened and closed inside this map, on the io thread,
                    // so nothing read from it is used after it closes.
                    realm.close();
                    return basket;
                })
                .doOnError(Throwable::printStackTrace);
    }

    /**
     * Creates an empty basket for the organization; unlike most methods here, the result is
     * delivered on the Android main thread.
     */
    public Observable<Basket> createBasket(long organizationId) {
        Log.d(TAG, "createBasket");

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.createBasket();
        // observeOn comes after the map, so parsing still runs on io and only the emission to the
        // subscriber moves to the main thread.
        return response
                .map(this::basketPayloadToBasket)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as the single-argument overload, but the new basket is created for the given courier
     * id.
     */
    public Observable<Basket> createBasket(long organizationId, long courierId) {
        Log.d(TAG, "createBasket");

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.createBasket(courierId);
        return response
                .map(this::basketPayloadToBasket)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The reply holds the basket and its items as sibling entries; the basket is parsed first and
     * then given the separately parsed basket_items list.
     */
    private Basket basketPayloadToBasket(JsonObject payload) {
        JsonObject jsonBasket = payload.getAsJsonObject("basket");
        Basket result = mGson.fromJson(jsonBasket, Basket.class);
        JsonArray array = payload.getAsJsonArray("basket_items");
        Type listType = new TypeToken<List<BasketItem>>() {
        }.getType();
        List<BasketItem> items = mGson.fromJson(array, listType);
        // A missing basket_items array parses to null and is set as the item list; a missing
        // basket object leaves result null, so this line then throws inside the map.
        result.setItems(items);
        return result;
    }

    /**
     * Adds an item by posting it wrapped under basket_item; the returned basket carries only the
     * added item, not the whole item list.
     */
    public Observable<Basket> postBasketItem(BasketItem value, long organizationId) {
        JsonObject requestBody = new JsonObject();
        JsonElement element = mGson.toJsonTree(value, BasketItem.class);
        requestBody.add("basket_item", element.getAsJsonObject());

        Log.d(TAG, "postBasketItem request: " + requestBody.toString());

        OrganizationService service = getService(organizationId);

        Observable<JsonObject> response = service.postBasketItem(requestBody);

        return response.map(payload -> {
            Log.d("TAG", "postBasketItem response: " + payload.toString());

            JsonArray jsonBaskets = payload.getAsJsonArray("baskets");
            Type listType = new TypeToken<List<Basket>>() {
            }.getType();
            List<Basket> baskets = mGson.fromJson(jsonBaskets, listType);
            // Only the first basket in the reply is used; an empty or missing baskets array makes
            // this line throw, and the chain ends with an error.
            Basket result = baskets.get(0);

            JsonObject jsonBasketItem = payload.getAsJsonObject("basket_item");
            BasketItem basketItem = mGson.fromJson(jsonBasketItem, BasketItem.class);

            // Fill in the dish photo from the local Realm cache
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<Dish> query = realm.where(Dish.class);
            query.equalTo("id", basketItem.getDishId());
            Dish dish = query.findFirst();
            if (dish != null && dish.getPhotoUrl() != null && !dish.getPhotoUrl().isEmpty()) {
                basketItem.setDishPhotoUrl(dish.getPhotoUrl());
            }
            realm.close();

            // A mutable ArrayList is used so callers can add to the item list later; singletonList
            // alone could not be changed.
            result.setItems(new ArrayList<>(Collections.singletonList(basketItem)));
            return result;
        });
    }

    /**
     * Updates an existing item addressed by its id and wrapped under basket_item; the reply is
     * handled exactly as in postBasketItem, first basket plus the one item.
     */
    public Observable<Basket> putBasketItem(BasketItem value, long organizationId) {
        JsonObject requestBody = new JsonObject();
        JsonElement element = mGson.toJsonTree(value, BasketItem.class);
        requestBody.add("basket_item", element.getAsJsonObject());

        Log.d(TAG, String.format("putBasketItem request: id=%s, body+%s ",
                value.getId(), requestBody.toString()));

        OrganizationService service = getService(organizationId);

        // value.getId() goes into the request path, so the item must already have a server id.
        Observable<JsonObject> response = service.putBasketItem(value.getId(), requestBody);

        return response.map(payload -> {
            Log.d("TAG", "postBasketItem response: " + payload.toString());

            JsonArray jsonBaskets = payload.getAsJsonArray("baskets");
            Type listType = new TypeToken<List<Basket>>() {
            }.getType();
            List<Basket> baskets = mGson.fromJson(jsonBaskets, listType);
            Basket result = baskets.get(0);

            JsonObject jsonBasketItem = payload.getAsJsonObject("basket_item");
            BasketItem basketItem = mGson.fromJson(jsonBasketItem, BasketItem.class);

            // Fill in the dish photo from the local Realm cache
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<Dish> query = realm.where(Dish.class);
            query.equalTo("id", basketItem.getDishId());
            Dish dish = query.findFirst();
            if (dish != null && dish.getPhotoUrl() != null && !dish.getPhotoUrl().isEmpty()) {
                basketItem.setDishPhotoUrl(dish.getPhotoUrl());
            }
            realm.close();

            result.setItems(new ArrayList<>(Collections.singletonList(basketItem)));
            return result;
        });
    }

    /**
     * Deletes an item and discards the reply body; the Observable emits a single null to mark
     * success.
     */
    public Observable<Void> deleteBasketItem(String basketItemId, long organizationId) {
        Log.d(TAG, String.format("deleteBasketItem request: %s", basketItemId));

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> rawResponse = service.deleteBasketItem(basketItemId);
        return rawResponse.map(jsonObject -> null);
    }

    /**
     * Sends the whole basket wrapped under basket and returns the server's version; serialization
     * goes through mGson, so the registered Basket adapter applies.
     */
    public Observable<Basket> putBasket(String id, Basket basket, long organizationId) {
        JsonObject requestBody = new JsonObject();
        JsonElement bodyElement = mGson.toJsonTree(basket);
        requestBody.add("basket", bodyElement);

        Log.d(TAG, "putBasket request" + requestBody.toString());

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.putBasket(id, requestBody);

        // doOnError sits before map, so it prints only network and conversion errors from the
        // call; a failure while mapping the reply is not printed here.
        return response
                .doOnError(Throwable::printStackTrace)
                .map(payload -> mGson.fromJson(payload.getAsJsonObject("basket"), Basket.class));
    }

    /**
     * Sends a free-form address and returns the basket as updated by the server's geocoding.
     */
    public Observable<Basket> postGeocode(String address, long organizationId) {
        Log.d(TAG, "postGeocode request");

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.postGeocode(address);
        return response.map(payload -> mGson.fromJson(payload.getAsJsonObject("basket"), Basket.class));
    }

    /**
     * Sends coordinates as one string, passed through unchanged, and returns the basket updated
     * with the resolved address.
     */
    public Observable<Basket> postReverseGeocode(String coordinates, long organizationId) {
        Log.d(TAG, "postReverseGeocode request");

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.postReverseGeocode(coordinates);
        return response.map(payload -> mGson.fromJson(payload.getAsJsonObject("basket"), Basket.class));
    }

    /**
     * Confirms the basket and returns the order created from it, taken from the order entry of the
     * reply.
     */
    public Observable<Order> postConfirmBasket(String basketId, long organizationId) {
        Log.d(TAG, "postConfirmBasket request");

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.postConfirmBasket(basketId);
        return response.map(payload -> mGson.fromJson(payload.getAsJsonObject("order"), Order.class));
    }

    /**
     * Loads one order and links its first payment, its courier and its items, using the lookup
     * arrays sent in the same reply.
     */
    public Observable<Order> getOrder(long id, long organizationId) {
        Log.d(TAG, String.format("getOrder: %d", id));

        OrganizationService service = getService(organizationId);

        Observable<JsonObject> response = service.getOrder(id);

        return response.map(payload -> {
            Order order = mGson.fromJson(payload.getAsJsonObject("order"), Order.class);

            // When the reply has no order object, the Observable emits null and the linking below
            // is skipped.
            if (order == null) {
                return null;
            }

            JsonArray jsonPayments = payload.getAsJsonArray("payments");

            // Only the first payment is attached; the payments array must be present, because size
            // is called on it directly.
            if (jsonPayments.size() > 0) {
                Payment payment = mGson.fromJson(jsonPayments.get(0), Payment.class);
                order.setPayment(payment);
            }

            List<Buddy> buddies = mGson.fromJson(payload.getAsJsonArray("buddies"),
                    new TypeToken<List<Buddy>>() {
                    }.getType());

            List<Courier> couriersList = mGson.fromJson(payload.getAsJsonArray("couriers"),
                    new TypeToken<List<Courier>>() {
                    }.getType());

            // Couriers are indexed by id; if two share an id, the later one in the array replaces
            // the earlier.
            Map<Long, Courier> couriers = new HashMap<>();

            if (couriersList != null) {
                for (Courier c : couriersList) {
                    couriers.put(c.getId(), c);
                }
            }

            List<OrderItem> items = mGson.fromJson(payload.getAsJsonArray("basket_items"),
                    new TypeToken<List<OrderItem>>() {
                    }.getType());

            // Fill in dish photos from the local Realm cache and index items by id
            Map<String, OrderItem> itemsById = new HashMap<>();
            Realm realm = Realm.getDefaultInstance();
            if (items != null) {
                for (OrderItem item : items) {
                    RealmQuery<Dish> query = realm.where(Dish.class);
                    query.equalTo("id", item.getDishId());
                    Dish dish = query.findFirst();

                    if (dish != null && dish.getPhotoUrl() != null && !dish.getPhotoUrl().isEmpty()) {
                        item.setDishPhotoUrl(dish.getPhotoUrl());
                    }

                    // Items are indexed by their string id, so buddies can reference them; the
                    // photo is filled in before indexing, so linked items carry it.
                    itemsById.put(item.getId(), item);
                }
            }
            realm.close();

            long courierId = order.getCourierId();

            // A courier id of 0 means no courier; an id missing from the couriers array also
            // leaves the courier unset.
            if (courierId != 0 && couriers.containsKey(courierId)) {
                order.setCourier(couriers.get(courierId));
            }

            RealmList<OrderItem> orderItems = new RealmList<>();
            order.setOrderItems(orderItems);

            // Items are linked through buddies: each buddy with the order's basket id adds its
            // referenced items in the buddy's order, and ids not found among items are skipped.
            // For example, ids a, b, c with only a and c in basket_items give items a then c.
            for (Buddy buddy : buddies) {
                if (buddy.getBasketId().equals(order.getBasketId())) {
                    for (RealmString basketItemId : buddy.getBasketItemIds()) {
                        if (itemsById.containsKey(basketItemId.getValue())) {
                            orderItems.add(itemsById.get(basketItemId.getValue()));
                        }
                    }
                }
            }

            return order;
        });
    }

    /**
     * Loads all orders of the organization and links couriers and items for each, as getOrder
     * does, but leaves payments out.
     */
    public Observable<List<Order>> getOrders(long organizationId) {
        Log.d(TAG, "getOrders request");

        OrganizationService service = getService(organizationId);

        Observable<JsonObject> response = service.getOrders();

        return response.map(payload -> {
            List<Order> orders = mGson.fromJson(payload.getAsJsonArray("orders"), new TypeToken<List<Order>>() {
            }.getType());

            // With no orders, the reply's other arrays are never read, so a reply with just an
            // empty orders array still succeeds.
            if (orders == null || orders.size() == 0) {
                return new ArrayList<>();
            }

            List<Buddy> buddies = mGson.fromJson(payload.getAsJsonArray("buddies"),
                    new TypeToken<List<Buddy>>() {
                    }.getType());

            List<Courier> couriersList = mGson.fromJson(payload.getAsJsonArray("couriers"), new TypeToken<List<Courier>>() {
            }.getType());

            // The courier and item indexes are built once and shared by all orders, so two orders
            // that reference the same item id get the same OrderItem object.
            Map<Long, Courier> couriers = new HashMap<>();

            if (couriersList != null) {
                for (Courier c : couriersList) {
                    couriers.put(c.getId(), c);
                }
            }

            List<OrderItem> items = mGson.fromJson(payload.getAsJsonArray("basket_items"),
                    new TypeToken<List<OrderItem>>() {
                    }.getType());

            // Fill in dish photos from the local Realm cache and index items by id
            Map<String, OrderItem> itemsById = new HashMap<>();
            Realm realm = Realm.getDefaultInstance();
            if (items != null) {
                for (OrderItem item : items) {
                    RealmQuery<Dish> query = realm.where(Dish.class);
                    query.equalTo("id", item.getDishId());
                    Dish dish = query.findFirst();

                    if (dish != null && dish.getPhotoUrl() != null && !dish.getPhotoUrl().isEmpty()) {
                        item.setDishPhotoUrl(dish.getPhotoUrl());
                    }

                    itemsById.put(item.getId(), item);
                }
            }
            realm.close();

            // Each order gets a new RealmList, filled only from buddies whose basket id matches
            // that order's basket id.
            for (Order order : orders) {
                long courierId = order.getCourierId();

                if (courierId != 0 && couriers.containsKey(courierId)) {
                    order.setCourier(couriers.get(courierId));
                }

                RealmList<OrderItem> orderItems = new RealmList<>();
                order.setOrderItems(orderItems);

                for (Buddy buddy : buddies) {
                    if (buddy.getBasketId().equals(order.getBasketId())) {
                        for (RealmString basketItemId : buddy.getBasketItemIds()) {
                            if (itemsById.containsKey(basketItemId.getValue())) {
                                orderItems.add(itemsById.get(basketItemId.getValue()));
                            }
                        }
                    }
                }
            }

            return orders;
        });
    }

    /**
     * Applies a promo code and returns the updated basket together with the server's meta object
     * about the code.
     */
    public Observable<BasketWithMeta> putPromoCode(String basketId, String promoCode,
                                                   long organizationId) {
        Log.d(TAG, String.format("putPromoCode: basketId=%s, code=%s", basketId, promoCode));

        OrganizationService service = getService(organizationId);

        Observable<JsonObject> response = service.putPromoCode(basketId, promoCode);

        return response.map(payload -> {
            // meta is parsed as BasketPromoCodeMeta but stored as BasketMeta, so callers needing
            // promo-specific fields must downcast.
            BasketMeta basketMeta =
                    mGson.fromJson(payload.getAsJsonObject("meta"), BasketPromoCodeMeta.class);

            Basket basket =
                    mGson.fromJson(payload.getAsJsonObject("basket"), Basket.class);

            return new BasketWithMeta(basket, basketMeta);
        });
    }

    /**
     * Removes the promo code from the basket and returns the updated basket.
     */
    public Observable<Basket> deletePromoCode(String basketId, long organizationId) {
        Log.d(TAG, String.format("deletePromoCode: basketId=%s", basketId));

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.deletePromoCode(basketId);

        return response.map(payload -> mGson.fromJson(payload.getAsJsonObject("basket"), Basket.class));
    }

    /**
     * Chooses the dish for a promo and returns the updated basket; the ids are boxed Longs and are
     * passed to the service as they are.
     */
    public Observable<Basket> putPromoSelectDish(Long promoId, String promoCode, Long dishId,
                                                 long organizationId) {
        Log.d(TAG, String.format("putPromoSelectDish: promoId=%d, bonusId=%s, dishId+%d",
                promoId, promoCode, dishId));

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.putPromoSelectDish(promoId, promoCode, dishId);

        return response.map(payload -> mGson.fromJson(payload.getAsJsonObject("basket"), Basket.class));
    }

    /**
     * Sets or clears the delayed state of a promo in the basket and returns the updated basket.
     */
    public Observable<Basket> putPromoDelay(Long promoId, boolean delay, long organizationId) {
        Log.d(TAG, String.format("putPromoDelay: promoId=%d, isDelayed=%b", promoId, delay));

        OrganizationService service = getService(organizationId);
        Observable<JsonObject> response = service.putPromoDelay(promoId, delay);

        return response.map(payload -> mGson.fromJson(payload.getAsJsonObject("basket"), Basket.class));
    }

    /**
     * Sends a POST to the given url through the main-host service and returns the raw JSON.
     */
    public Observable<JsonObject> post(String url) {
        Log.d(TAG, String.format("post: %s", url));

        return mDrasazoService.post(url);
    }

    /**
     * Builds a fresh Retrofit client on each call, pointed at URL.get().rootHost() rather than the
     * API host, and fetches card-payment data by the payment's secure id.
     */
    public Observable<CloudPaymentsInfo> initCloudPayment(Order order) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        httpClient.addInterceptor(loggingInterceptor);
        OkHttpClient okHttpClient = httpClient.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(URL.get().rootHost());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()));
        builder.client(okHttpClient);

        Retrofit retrofit = builder.build();
        PaymentService service = retrofit.create(PaymentService.class);

        // The order must carry a payment, as getOrder attaches when the reply has any payments; an
        // order without one makes this line throw before an Observable is returned.
        Observable<JsonObject> response = service.getPayment(order.getPayment().getSecureId());

        return response.map(jsonElement -> mGson.fromJson(jsonElement, CloudPaymentsInfo.class));
    }

    /**
     * Starts payment for an existing order by id; the PaymentInfo is converted by Retrofit's
     * default Gson, not by mGson, so the underscore naming policy does not apply to it.
     */
    public Observable<PaymentInfo> initPayment(Order order, long organizationId) {
        OrganizationService service = getService(organizationId);

        return service.initPayment(order.getId());
    }

    /**
     * Replaces the whole service map, so organizations missing from the latest list lose their
     * service.
     */
    private void initOrganizationServices(List<Organization> organizations) {
        mOrganizationServices = new LongSparseArray<>();

        for (Organization organization : organizations) {
            long id = organization.getId();

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // Application interceptors run in the order added: stored cookies are attached first,
            // then the auth header is set, and new Set-Cookie values are stored when the response
            // comes back.
            httpClient.addInterceptor(new AddCookiesInterceptor());
            httpClient.addInterceptor(new ReceivedCookiesInterceptor());
            httpClient.addInterceptor(chain -> {
                Request originalRequest = chain.request();
                Request.Builder requestBuilder = originalRequest.newBuilder();

                // The user is read on each request, so a new or activated token applies to the
                // next request without rebuilding services; inactive or absent users send no
                // AUTH-TOKEN.
                User user = UserStore.get().getUser();

                if (user != null && user.isActive()) {
                    requestBuilder.header("AUTH-TOKEN", user.getToken());
                }

                // Passing the original method and body keeps the request otherwise unchanged;
                // header above replaces any AUTH-TOKEN already present instead of adding a second
                // one.
                requestBuilder.method(originalRequest.method(), originalRequest.body());
                return chain.proceed(requestBuilder.build());
            });
            OkHttpClient okHttpClient = httpClient.build();

            Retrofit.Builder builder = new Retrofit.Builder();
            // Each organization has its own base URL from URL.get().host(id), so relative service
            // paths resolve against that organization's host.
            builder.baseUrl(URL.get().host(id));
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()));
            builder.client(okHttpClient);

            Retrofit retrofit = builder.build();
            OrganizationService service = retrofit.create(OrganizationService.class);

            mOrganizationServices.put(id, service);
        }
    }

    /**
     * Requires fetchOrganizations to have built the map; for an id with no service,
     * LongSparseArray returns null and the calling method throws when it uses it.
     */
    private OrganizationService getService(long organizationId) {
        return mOrganizationServices.get(organizationId);
    }

    /**
     * Stores the cookies from each response that has Set-Cookie headers, for AddCookiesInterceptor
     * to send on later requests.
     */
    public static class ReceivedCookiesInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());

            // A response with no Set-Cookie headers leaves the stored set as it is; any response
            // that has them replaces the whole set, and duplicate values merge in the HashSet.
            if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                MyApplication.setCookies(new HashSet<>(originalResponse.headers("Set-Cookie")));
            }

            return originalResponse;
        }
    }

    /**
     * Adds each stored cookie string to the outgoing request; the stored set must be non-null,
     * since it is iterated directly.
     */
    public static class AddCookiesInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();

            Set<String> cookies = MyApplication.getCookies();

            // Each stored value becomes its own Cookie header, so three stored cookies give three
            // Cookie headers on the request.
            for (String cookie : cookies) {
                builder.addHeader("Cookie", cookie);
                Log.v("OkHttp", "Adding Header: Cookie");
            }

            return chain.proceed(builder.build());
        }
    }
}
