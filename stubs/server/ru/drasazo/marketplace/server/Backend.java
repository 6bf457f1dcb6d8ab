/*
 * Stand-in for the marketplace backend and the sign-in, card-payment and geocoding services behind
 * it, which can't be had here: a Dispatcher for OkHttp's MockWebServer that answers every route of
 * DrasazoService, RegistrationService, OrganizationService and PaymentService from what the
 * requests carry, keeping in memory only what later calls read. Its catalogue is data held here.
 * - Sign-in: the one-time code that would go out by SMS is the phone's last four digits.
 * - Geocoding is not real: the address or the coordinates given are written onto the basket.
 * - Billing: every payment stays unpaid; nothing here marks one paid.
 * - Calls that name no basket act on the basket of the session that the "session" cookie names.
 */
package ru.drasazo.marketplace.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ru.drasazo.marketplace.network.NetworkApi;
import ru.drasazo.marketplace.util.URL;

public class Backend extends Dispatcher {

    public static final String PROMO_CODE = "SALE10";
    private static final String BONUS = "{'name': 'A dessert as a gift', 'dish_ids': [103, 104]}";
    private static final String CATALOGUE = "{'config': {'features': {'client_cabinet_enabled': true}},"
            + "'pages': [{'title': 'About', 'content': 'Food from the restaurants of your city.'}],"
            + "'organizations': [{'id': 1, 'name': 'Pizza House'}, {'id': 2, 'name': 'Sushi Bar'},"
            + " {'id': 3, 'name': 'Opening soon'}],"
            + "'categories': [{'organization_id': 1, 'name': 'Pizza', 'dishes': ["
            + "{'id': 101, 'name': 'Margherita', 'price': 450, 'photo': {'url': 'ROOTphotos/101.png'}},"
            + "{'id': 102, 'name': 'Pepperoni', 'price': 520, 'photo': {'url': 'ROOTphotos/102.png'}}]},"
            + "{'organization_id': 1, 'name': 'Desserts', 'dishes': ["
            + "{'id': 103, 'name': 'Tiramisu', 'price': 250, 'photo': null},"
            + "{'id': 104, 'name': 'Cheesecake', 'price': 270, 'photo': {'url': ''}}]},"
            + "{'organization_id': 2, 'name': 'Rolls', 'dishes': ["
            + "{'id': 201, 'name': 'California', 'price': 390, 'photo': {'url': 'ROOTphotos/201.png'}}]}]}";
    private static final Gson GSON = new Gson();
    private static final Pattern SESSION = Pattern.compile("session=([^;]+)");

    private static MockWebServer sServer;

    private final Map<String, JsonObject> mClientsByToken = new HashMap<>();
    private final Map<String, String> mBasketBySession = new HashMap<>();
    private final Map<String, JsonObject> mBaskets = new HashMap<>();
    private final Map<String, JsonObject> mItems = new LinkedHashMap<>();
    private final Map<String, JsonObject> mOrders = new LinkedHashMap<>();
    private final Map<String, JsonObject> mPayments = new HashMap<>();
    private long mNextId = 1;

    /**
     * Starts the stand-in once, on a free loopback port, and points marketplace.host at it.
     */
    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = new MockWebServer();
            sServer.setDispatcher(new Backend());
            sServer.start();
        }
        System.setProperty(URL.HOST_PROPERTY, sServer.url("/").toString());
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String root = request.getRequestUrl().resolve("/").toString();
        List<String> path = request.getRequestUrl().pathSegments();
        String body = request.getBody().readUtf8();
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(parts[0], URLDecoder.decode(parts[parts.length - 1], StandardCharsets.UTF_8));
        }
        JsonObject client = mClientsByToken.get(request.getHeader("AUTH-TOKEN"));

        if (path.get(0).equals("payments")) {
            for (JsonObject payment : mPayments.values()) {
                if (payment.get("secure_id").getAsString().equals(path.get(1))) {
                    return json(object("public_id", "stand-in", "invoice_id", payment.get("order_id"),
                            "amount", payment.get("amount"), "currency", "RUB"));
                }
            }
            return error(404, "no such payment");
        }
        boolean organization = path.size() > 3 && path.get(2).equals("organizations");
        List<String> rest = path.subList(organization ? 4 : 2, path.size());
        String id = rest.size() > 1 ? rest.get(1) : null;
        String route = request.getMethod() + " " + String.join("/", rest).replaceAll("(^|/)[bi]?\\d+(?=/|$)", "$1#");
        Matcher cookie = SESSION.matcher(String.valueOf(request.getHeader("Cookie")));
        boolean newSession = !cookie.find();
        String session = newSession ? UUID.randomUUID().toString() : cookie.group(1);
        JsonObject item = route.contains("basket_items/#") ? mItems.get(id) : null;
        JsonObject basket = mBaskets.get(item != null ? item.get("basket_id").getAsString()
                : route.contains("baskets/#") ? id : mBasketBySession.get(session));

        if (client == null && route.matches("\\w+ (client|payment_options|bonuses|orders|baskets/#/confirm).*")) {
            return error(401, "unknown AUTH-TOKEN");
        }
        if (basket == null && route.matches("\\w+ (baskets/#|basket_items|geocode|reverse_geocode|promos).*")) {
            return error(404, "no such basket or basket item");
        }
        JsonArray options = client != null ? client.getAsJsonArray("payment_options") : null;
        JsonObject answer;
        switch (route) {
            case "POST sessions":
            case "POST sessions/confirm":
                String phone = form.get("phone");
                for (JsonObject c : mClientsByToken.values()) {
                    client = c.get("phone").getAsString().equals(phone) ? c : client;
                }
                if (client == null) {
                    client = object("id", mClientsByToken.size() + 1, "name", null, "phone", phone, "token",
                            UUID.randomUUID().toString(), "status", "pending", "payment_options", new JsonArray(),
                            "bonus_log", "");
                    mClientsByToken.put(client.get("token").getAsString(), client);
                }
                String code = form.getOrDefault("code", "");
                if (route.endsWith("confirm") && (code.length() != 4 || !phone.endsWith(code))) {
                    return error(422, "wrong code");
                }
                if (route.endsWith("confirm") && client.get("status").getAsString().equals("pending")) {
                    client.addProperty("status", "active");
                    log(client, "+100 welcome bonus");
                }
                // fall through: the answer is the client and its token
            case "GET client":
                answer = object("client", client, "auth_token", object("token", client.get("token"),
                        "status", client.get("status")));
                break;
            case "PUT client":
                client.addProperty("name", form.get("name"));
                answer = object("client", client);
                break;
            case "POST payment_options":
                options.add(object("id", mNextId++, "payment_way", form.get("payment_way"),
                        "title", (form.get("payment_way") + " " + form.getOrDefault("binding_id", "")).trim(),
                        "is_default", options.size() == 0));
                answer = object("payment_option", options.get(options.size() - 1));
                break;
            case "PUT payment_options/#/default":
            case "DELETE payment_options/#":
                for (int i = options.size() - 1; i >= 0; i--) {
                    JsonObject option = options.get(i).getAsJsonObject();
                    boolean chosen = option.get("id").getAsString().equals(id);
                    if (route.startsWith("PUT")) {
                        option.addProperty("is_default", chosen);
                    } else if (chosen) {
                        options.remove(i);
                    }
                }
                // fall through: the answer is the client's options
            case "GET payment_options":
                answer = object("payment_options", options);
                break;
            case "GET bonuses/log":
                return new MockResponse().setBody(client.get("bonus_log").getAsString());
            case "GET payload":
                answer = JsonParser.parseString(CATALOGUE.replace("ROOT", root)).getAsJsonObject();
                break;
            case "POST baskets":
                basket = object("id", "b" + mNextId++, "courier_id", form.getOrDefault("courier_id", "0"),
                        "promo_code", null, "bonus_delayed", false);
                mBaskets.put(basket.get("id").getAsString(), basket);
                mBasketBySession.put(session, basket.get("id").getAsString());
                // fall through: the answer is the basket with its items
            case "GET baskets/#":
                answer = object("basket", total(basket), "basket_items", items(basket));
                break;
            case "PUT baskets/#":
                for (Map.Entry<String, JsonElement> change : JsonParser.parseString(body).getAsJsonObject()
                        .getAsJsonObject("basket").entrySet()) {
                    basket.add(change.getKey(), change.getValue());
                }
                answer = object("basket", total(basket));
                break;
            case "POST basket_items":
            case "PUT basket_items/#":
                JsonObject sent = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("basket_item");
                if (item == null) {
                    JsonElement dishId = sent.get("dish_id");
                    item = object("id", "i" + mNextId++, "basket_id", basket.get("id"), "dish_id", dishId,
                            "price", price(dishId),
                            "dish_photo_url", root + "thumbs/" + dishId + ".png");
                    mItems.put(item.get("id").getAsString(), item);
                }
                item.add("quantity", sent.get("quantity"));
                JsonArray baskets = new JsonArray();
                baskets.add(total(basket));
                answer = object("baskets", baskets, "basket_item", item);
                break;
            case "DELETE basket_items/#":
                mItems.remove(id);
                answer = object("basket", total(basket));
                break;
            case "POST geocode":
            case "POST reverse_geocode":
                basket.addProperty(route.contains("reverse") ? "coordinates" : "address",
                        form.getOrDefault("address", form.get("coordinates")));
                answer = object("basket", total(basket));
                break;
            case "PUT baskets/#/promo_code":
                if (!PROMO_CODE.equals(form.get("code"))) {
                    return error(422, "unknown promo code");
                }
                basket.addProperty("promo_code", PROMO_CODE);
                JsonArray bonuses = new JsonArray();
                bonuses.add(JsonParser.parseString(BONUS));
                answer = object("basket", total(basket), "meta", object("message", "10% off and a dessert as a gift",
                        "promo_id", 1, "code", PROMO_CODE, "discount", basket.get("discount"), "bonuses", bonuses));
                break;
            case "DELETE baskets/#/promo_code":
                basket.add("promo_code", null);
                basket.remove("bonus_dish_id");
                answer = object("basket", total(basket));
                break;
            case "PUT promos/#/select_dish":
            case "PUT promos/#/delay":
                if (basket.get("promo_code").isJsonNull()) {
                    return error(422, "the basket has no promo");
                }
                basket.addProperty(route.endsWith("delay") ? "bonus_delayed" : "bonus_dish_id",
                        form.getOrDefault("delay", form.get("dish_id")));
                answer = object("basket", total(basket));
                break;
            case "POST baskets/#/confirm":
                String orderId = String.valueOf(mNextId++);
                JsonObject order = object("id", orderId, "client_id", client.get("id"), "basket_id", id,
                        "courier_id", basket.get("courier_id"), "total", total(basket).get("total"), "status", "new",
                        "created_at", new SimpleDateFormat(NetworkApi.ISO8601_DATE_FORMAT).format(new Date()));
                mOrders.put(orderId, order);
                mPayments.put(orderId, object("id", orderId, "order_id", orderId, "secure_id",
                        UUID.randomUUID().toString(), "amount", order.get("total"), "status", "unpaid"));
                log(client, "+" + order.get("total").getAsLong() / 20 + " for order " + orderId);
                answer = object("order", order);
                break;
            case "GET orders":
            case "GET orders/#":
            case "POST orders/#/payment":
                answer = orders(client, id);
                if (id != null && answer.getAsJsonArray("orders").size() == 0) {
                    return error(404, "no such order");
                }
                JsonObject payment = mPayments.get(id);
                if (route.endsWith("payment")) {
                    return json(object("paymentUrl", root + "pay/" + payment.get("secure_id").getAsString(),
                            "amount", payment.get("amount"), "status", payment.get("status")));
                }
                answer.add("order", id != null ? mOrders.get(id) : null);
                break;
            default:
                return error(404, "no route " + route);
        }
        MockResponse response = json(answer);
        return organization && newSession
                ? response.addHeader("Set-Cookie", "session=" + session + "; Path=/; HttpOnly") : response;
    }

    /**
     * The client's orders (only the one with orderId, where it is given), with the buddies,
     * couriers, items and payments that an order answer carries.
     */
    private JsonObject orders(JsonObject client, String orderId) {
        JsonArray orders = new JsonArray();
        JsonArray buddies = new JsonArray();
        JsonArray items = new JsonArray();
        JsonArray payments = new JsonArray();
        for (JsonObject order : mOrders.values()) {
            String id = order.get("id").getAsString();
            if (order.get("client_id").equals(client.get("id")) && (orderId == null || orderId.equals(id))) {
                JsonArray basketItemIds = new JsonArray();
                for (JsonElement item : items(mBaskets.get(order.get("basket_id").getAsString()))) {
                    basketItemIds.add(item.getAsJsonObject().get("id"));
                    items.add(item);
                }
                orders.add(order);
                buddies.add(object("basket_id", order.get("basket_id"), "basket_item_ids", basketItemIds));
                payments.add(mPayments.get(id));
            }
        }
        JsonArray couriers = new JsonArray();
        couriers.add(object("id", 7, "name", "Ivan", "phone", "+70000000007"));
        return object("orders", orders, "buddies", buddies, "couriers", couriers, "basket_items", items,
                "payments", payments);
    }

    private JsonArray items(JsonObject basket) {
        JsonArray items = new JsonArray();
        for (JsonObject item : mItems.values()) {
            if (item.get("basket_id").equals(basket.get("id"))) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Works out the basket's discount (10% with the promo code) and total from its items.
     */
    private JsonObject total(JsonObject basket) {
        long sum = 0;
        for (JsonElement item : items(basket)) {
            sum += item.getAsJsonObject().get("price").getAsLong() * item.getAsJsonObject().get("quantity").getAsLong();
        }
        long discount = basket.get("promo_code").isJsonNull() ? 0 : sum / 10;
        basket.addProperty("discount", discount);
        basket.addProperty("total", sum - discount);
        return basket;
    }

    private static long price(JsonElement dishId) {
        Matcher price = Pattern.compile("'id': " + dishId + ", [^}]*'price': (\\d+)").matcher(CATALOGUE);
        return price.find() ? Long.parseLong(price.group(1)) : 0;
    }

    private static void log(JsonObject client, String line) {
        client.addProperty("bonus_log", client.get("bonus_log").getAsString() + line + "\n");
    }

    /**
     * A JSON object from key, value pairs.
     */
    private static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        return json(object("error", message)).setResponseCode(code);
    }
}
