/*
 * Turns payload JSON into models: a null-tolerant string getter used across the deserializers, a
 * hand-written User reader, and reading organizations and narrowing them to those that have a
 * category. The narrowing step also writes every category's dishes into the default Realm as a
 * side effect, so Realm must be initialised before it runs.
 */
package ru.drasazo.marketplace.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.drasazo.marketplace.model.Category;
import ru.drasazo.marketplace.model.Dish;
import ru.drasazo.marketplace.model.Organization;
import ru.drasazo.marketplace.model.User;

public class JsonUtil {

    /**
     * The string under key, or null when the key is missing or null.
     */
    public static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // getAsString on an object or array throws, so only primitives and null are handled; for
        // example {"a": 5} gives "5" for key a and {"a": null} gives null.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Reads {"client": {...}, "auth_token": {"token": ..., "status": ...}}.
     */
    public static User parseUser(JsonObject payload) {
        // Both objects are required: a missing client or auth_token makes the reads below throw
        // NullPointerException.
        JsonObject client = payload.getAsJsonObject("client");
        JsonObject authToken = payload.getAsJsonObject("auth_token");

        User user = new User();
        // id must be present; getAsLong throws on a missing or JSON-null id.
        user.setId(client.get("id").getAsLong());
        user.setName(getString(client, "name"));
        user.setPhone(getString(client, "phone"));
        user.setPaymentMethod(getString(client, "payment_method"));
        user.setToken(getString(authToken, "token"));
        // An exact, case-sensitive match: "Active" or a missing status gives false.
        user.setActive("active".equals(getString(authToken, "status")));
        return user;
    }

    public static List<Organization> parseOrganizations(JsonObject payload, Gson gson) {
        List<Organization> organizations = gson.fromJson(payload.getAsJsonArray("organizations"),
                new TypeToken<List<Organization>>() {
                }.getType());
        // Gson returns null for a null element, so a payload without organizations yields an empty
        // list rather than null.
        return organizations != null ? organizations : new ArrayList<>();
    }

    /**
     * Caches the payload's dishes in Realm, and keeps the organizations that have a category.
     */
    public static List<Organization> filterOrganizations(JsonObject payload, List<Organization> organizations,
                                                         Gson gson) {
        List<Category> categories = gson.fromJson(payload.getAsJsonArray("categories"),
                new TypeToken<List<Category>>() {
                }.getType());
        Set<Long> withCategory = new HashSet<>();
        List<Dish> dishes = new ArrayList<>();

        // Without a categories array no organization passes the filter, and the write below still
        // runs with an empty dish list.
        if (categories != null) {
            for (Category category : categories) {
                withCategory.add(category.getOrganizationId());
                dishes.addAll(category.getDishes());
            }
        }

        Realm realm = Realm.getDefaultInstance();
        // Dishes are written before the filtering, so they are cached even for organizations the
        // filter later drops.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(dishes));
        realm.close();

        List<Organization> result = new ArrayList<>();
        for (Organization organization : organizations) {
            // For organizations 1, 2 and 3 with categories for 1 and 3, the result is [1, 3] in
            // the organizations' order; several categories of one organization count once.
            if (withCategory.contains(organization.getId())) {
                result.add(organization);
            }
        }
        return result;
    }
}
